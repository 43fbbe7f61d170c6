package uk.co.zalnovik.aifbase;

/**
 * Empty class with no members; nothing in this app refers to it.
 */
public class SomaMopubAdapterInterstitial {}
