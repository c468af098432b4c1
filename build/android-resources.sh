#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): takes each AAR apart, puts its classes on the class
# paths, runs Debian's aapt over the app's and the libraries' res/ to make R.java (final ids) and the
# resources apk that Robolectric loads.
# Args: <project dir> <target dir> <framework-res.apk>
set -euo pipefail
# unzip exits 11 when the META-INF exclusion matches nothing: that is fine.
unjar() { unzip -qq -o "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
base=$1; target=$2; framework=$3
aars=$target/aars; test_aars=$target/test-aars; unpacked=$target/aar
rm -rf "$unpacked" "$target/test-aar"; mkdir -p "$unpacked" "$target/test-aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
	dir=$unpacked/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$target/classes"; fi
	for jar in "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unjar "$jar" "$target/classes"; fi; done
done
for aar in "$test_aars"/*.aar; do
	[ -f "$aar" ] || continue
	dir=$target/test-aar/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$target/test-classes"; fi
done
# aapt v1's quirks with library res (see the notes on this build): <id name=""/>, format= on android: attrs,
# and forward @id references in layouts.
res_args=(); packages=""
for dir in "$unpacked"/*/; do
	[ -d "$dir/res" ] || continue
	find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
		-e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
		-e 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g' \
		-e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
	find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
	res_args+=(-S "$dir/res")
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	packages="$packages$package:"
done
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" -I "$framework" \
	-S "$base/src/main/res" "${res_args[@]}" \
	--extra-packages "$packages" \
	-J "$target/generated-sources/r" -F "$target/app-resources.apk"
mkdir -p "$target/test-classes/com/android/tools"
# The manifest too: Robolectric registers the manifest's broadcast receivers only from this file.
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$target/app-resources.apk" "$base/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
