#!/usr/bin/env bash
# Unpacks the aars copied to target/aars, takes their classes and resources out, runs Debian's aapt on
# them and src/main/res to make the R classes and the packaged resources, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=()
packages="uk.co.zalnovik.aifbase_core:uk.co.zalnovik.aifbase_paid"
for file in "$T"/aars/*.aar; do
	aar="${file%.aar}"
	if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
		rm -rf "$aar"
		unzip -qo "$file" -d "$aar"
	fi
	for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
	done
	if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
		# aapt here rejects <id name="x"/> in values files
		find "$aar/res" -path '*/values*' -name '*.xml' -exec \
			perl -pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g' {} +
		res_args+=(-S "$aar/res")
		package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
		# The play core R is committed with the sources.
		if [ "$package" != "com.google.android.play.core.client" ]; then
			packages="$packages:$package"
		fi
	fi
done

rm -rf "$T/classes/META-INF"

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" \
	-A src/main/assets \
	-I "$FRAMEWORK" \
	-J "$T/generated-sources/r" \
	-F "$T/resources.ap_" \
	--custom-package uk.co.zalnovik.sudokufree \
	--extra-packages "$packages"

base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=uk.co.zalnovik.sudokufree
PROPS
