#!/bin/sh
# Unpacks each AAR that Maven copied to target/aar: its classes go to target/classes, and aapt links
# its res/ with the project's into the R classes (target/generated-sources/r) and the resources apk
# (target/resources.apk) that Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=""
packages=""
for aar in aar/*.aar; do
	dir="${aar%.aar}"
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d classes
	if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
		# Debian's aapt reads <item type="id" .../> but not the newer <id .../>.
		find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
		res="$res -S $dir/res"
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
	fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -F resources.apk -M ../src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res --extra-packages "${packages#:}"
