package uk.co.zalnovik.aifbase;

/**
 * Empty class with no members; nothing in the shown code refers to it.
 */
public class SomaMopubAdapter {}
