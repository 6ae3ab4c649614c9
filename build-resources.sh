#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, as Maven's generate-sources step (see pom.xml):
# unpacks the AndroidX AARs that maven-dependency-plugin copied to target/aars, compiles the app's
# and the AARs' resources into target/callloganalyzer.ap_, writes the R classes of the libraries to
# target/generated-sources/r (the given R classes of the app and of androidx.fragment stand), puts
# the AARs' classes into target/classes and tells Robolectric where the app's resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    # Material's resources need a newer aapt; its classes are only compiled against.
    case "$(basename "$aar")" in material-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt 1 knows only the long form of an id declaration.
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/callloganalyzer.ap_" -J "$target/generated-sources/r" \
    --extra-packages "$extra"
rm -f "$target/generated-sources/r/com/pelnorix/callloganalyzer/R.java" \
      "$target/generated-sources/r/androidx/fragment/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/callloganalyzer.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pelnorix.callloganalyzer
EOF
