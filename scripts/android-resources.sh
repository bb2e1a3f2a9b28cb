#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#
#  1. explode the AARs copied by maven-dependency-plugin (target/aar/{main,test}/*.aar)
#  2. copy each AAR's res/ and rewrite the few AAPT2-only constructs that aapt v1 rejects
#  3. build a tiny "framework extension" package for android:* attrs newer than API 29
#     (framework-res.apk from Debian is Android 10; ids are taken from android-all's android.R$attr)
#  4. aapt v1: link app res + library res -> resources.ap_, R.txt, library R.java (--extra-packages)
#  5. verify the hand-written app R.java against aapt's ids and drop aapt's own app R.java
#  6. put every AAR's classes.jar (+ libs/*.jar) onto the class path by extracting it into
#     target/classes (main AARs) or target/test-classes (test-scoped AARs such as androidx.test:monitor)
#  7. write com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail

: "${PROJECT_DIR:?}" "${BUILD_DIR:?}" "${APP_PACKAGE:?}" "${ANDROID_ALL_JAR:?}"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MAX_RES_VERSION="${MAX_RES_VERSION:-29}"   # = API level of FRAMEWORK_RES

MAIN_SRC="$PROJECT_DIR/src/main"
APP_R_JAVA="$MAIN_SRC/java/${APP_PACKAGE//.//}/R.java"
OUT="$BUILD_DIR/android"                  # scratch dir of this step
GEN_R="$BUILD_DIR/generated-sources/aapt" # library R.java, compiled by maven-compiler (execution compile-library-r)
CLASSES="$BUILD_DIR/classes"
TEST_CLASSES="$BUILD_DIR/test-classes"

die() { echo "android-resources.sh: ERROR: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null || die "aapt not found (apt-get install aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install android-framework-res)"
[ -f "$ANDROID_ALL_JAR" ] || die "android-all jar not found: $ANDROID_ALL_JAR"

# unzip if available (fast), else the JDK's jar tool
extract() { # archive destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$OUT" "$GEN_R"
mkdir -p "$OUT/exploded" "$OUT/res" "$OUT/res-generated/values" "$GEN_R" "$CLASSES" "$TEST_CLASSES"

# ---------------------------------------------------------------- 1. explode AARs
explode_all() { # scope
  local aar name
  for aar in "$BUILD_DIR/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    extract "$aar" "$OUT/exploded/$1/$name"
  done
}
explode_all main
explode_all test

# ---------------------------------------------------------------- 2. library res for aapt v1
RES_ARGS=()
EXTRA_PACKAGES=()
for lib in "$OUT/exploded/main"/*/; do
  lib=${lib%/}; name=$(basename "$lib")
  # every library that has resources needs its own R class (its classes.jar references it)
  if [ -s "$lib/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && EXTRA_PACKAGES+=("$pkg")
  fi
  [ -d "$lib/res" ] || continue
  dst="$OUT/res/$name"
  cp -R "$lib/res" "$dst"
  shopt -s nullglob
  values=("$dst"/values*/*.xml)
  if [ ${#values[@]} -gt 0 ]; then
    # <id name="x"/> is AAPT2-only shorthand; aapt v1 wants <item type="id" .../>
    # <attr format=".." name="android:x"/> re-declares a framework attr's format -> "already defined"
    # <dimen>30%</dimen> -> aapt v1: "Fraction types not allowed"; <item type="dimen"> is accepted
    sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
      "${values[@]}"
    # <macro> (AAPT2, material >= 1.9): inline @macro/x references, then drop the definitions
    if grep -q '<macro ' "${values[@]}"; then
      # one sed command per macro: s|@macro/NAME\b|VALUE|g  (VALUE escaped for \ & |)
      grep -ho '<macro name="[^"]*">[^<]*</macro>' "${values[@]}" \
        | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#\1\t\2#' \
        | sed -e 's/[\\&|]/\\&/g' \
        | sed -E 's#^([^\t]*)\t(.*)$#s|@macro/\1\\b|\2|g#' > "$OUT/$name.macros.sed"
      grep -rl '@macro/' "$dst" | xargs sed -i -E -f "$OUT/$name.macros.sed"
      sed -i '/<macro name=/d' "${values[@]}"
      if grep -rq '@macro/' "$dst"; then die "unresolved @macro in $name"; fi
    fi
  fi
  shopt -u nullglob
  RES_ARGS+=(-S "$dst")
done

# ids: aapt v1 only knows ids that are declared before use. Declare
#  - every id pinned in the app's public.xml ("Public symbol id/x declared here is not defined")
#  - every @+id/ of the libraries (forward @id/ references inside library layouts)
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  {
    if [ -f "$MAIN_SRC/res/values/public.xml" ]; then
      grep -E '<public[[:space:]][^>]*type="id"' "$MAIN_SRC/res/values/public.xml" \
        | sed -n -E 's#.*[[:space:]]name="([^"]+)".*#\1#p' || true
    fi
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$OUT/res" | sed 's#@+id/##' || true
  } | sort -u | sed -E 's#(.*)#    <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$OUT/res-generated/values/aapt1_ids.xml"

# ---------------------------------------------------------------- 3. framework attrs newer than API 29
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n -E 's#.*spec resource 0x0101[0-9a-f]{4} android:attr/([A-Za-z0-9_]+).*#\1#p' | sort -u > "$OUT/fw-attrs.txt"
# (skip res dirs with a -vNN qualifier above MAX_RES_VERSION: aapt drops them anyway)
find "$OUT/res" "$MAIN_SRC/res" -name '*.xml' \
  | awk -v max="$MAX_RES_VERSION" 'match($0, /-v[0-9]+\//) { if (substr($0, RSTART + 2, RLENGTH - 3) + 0 > max) next } { print }' \
  | tr '\n' '\0' | xargs -0 grep -ohE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' \
  | sed -E 's#name="android:([^"]*)"#\1#; s#android:([^=]*)=#\1#' | sort -u > "$OUT/used-attrs.txt" || true
comm -23 "$OUT/used-attrs.txt" "$OUT/fw-attrs.txt" > "$OUT/missing-attrs.txt" || true
INCLUDES=(-I "$FRAMEWORK_RES")
if [ -s "$OUT/missing-attrs.txt" ]; then
  javap -constants -cp "$ANDROID_ALL_JAR" 'android.R$attr' \
    | sed -n -E 's#.*public static final int ([A-Za-z0-9_]+) = ([0-9]+);.*#\1 \2#p' > "$OUT/android-all-attrs.txt"
  mkdir -p "$OUT/framework-ext/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$OUT/framework-ext/AndroidManifest.xml"
  {
    echo '<resources>'
    while read -r attr; do
      id=$(awk -v a="$attr" '$1==a {printf "0x%08x", $2}' "$OUT/android-all-attrs.txt")
      [ -n "$id" ] || die "android:$attr is neither in $FRAMEWORK_RES nor in android-all"
      echo "  <attr name=\"$attr\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"
      echo "  <public type=\"attr\" name=\"$attr\" id=\"$id\"/>"
    done < "$OUT/missing-attrs.txt"
    echo '</resources>'
  } > "$OUT/framework-ext/res/values/attrs.xml"
  # -x: package id 0x01 (like the framework); loaded as a 2nd "android" package next to framework-res
  "$AAPT" package -f -x -M "$OUT/framework-ext/AndroidManifest.xml" -S "$OUT/framework-ext/res" \
    -F "$OUT/framework-ext.apk"
  INCLUDES+=(-I "$OUT/framework-ext.apk")
fi

# ---------------------------------------------------------------- 4. aapt v1 link
EXTRA_ARGS=()
if [ ${#EXTRA_PACKAGES[@]} -gt 0 ]; then
  EXTRA_ARGS=(--extra-packages "$(printf '%s\n' "${EXTRA_PACKAGES[@]}" | sort -u | paste -sd: -)")
fi
ASSET_ARGS=()
[ -d "$MAIN_SRC/assets" ] && ASSET_ARGS=(-A "$MAIN_SRC/assets")
set +e
# first -S wins; later -S are overlays (hence --auto-add-overlay). App first, libraries after.
"$AAPT" package -f -m --auto-add-overlay --max-res-version "$MAX_RES_VERSION" \
  -M "$MAIN_SRC/AndroidManifest.xml" \
  -S "$MAIN_SRC/res" -S "$OUT/res-generated" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  "${INCLUDES[@]}" \
  "${EXTRA_ARGS[@]}" \
  -J "$GEN_R" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1
rc=$?
set -e
# aapt v1 warns about the extension package ("entry count inconsistent", "beyond type entryCount")
# and about skipped -v30+ dirs; show everything else
grep -v -E 'ResTable_typeSpec entry count inconsistent|is beyond type entryCount|is larger than entry count|^max res [0-9]+, skipping|^$' \
  "$OUT/aapt.log" >&2 || true
[ $rc -eq 0 ] || die "aapt package failed (exit $rc), see $OUT/aapt.log"

# ---------------------------------------------------------------- 5. hand-written app R.java
[ -f "$APP_R_JAVA" ] || die "$APP_R_JAVA missing"
sed -n -E \
  -e 's#^[^/*]*[[:space:]]class[[:space:]]+([A-Za-z_][A-Za-z0-9_]*)[[:space:]]*(\{.*)?$#CLASS \1#p' \
  -e 's#.*static[[:space:]]+(final[[:space:]]+)?int[[:space:]]+([^][:space:]=]+)[[:space:]]*=[[:space:]]*(0x[0-9a-fA-F]+).*#FIELD \2 \3#p' \
  "$APP_R_JAVA" \
  | awk '$1=="CLASS"{c=$2; next} $1=="FIELD"{print "int " c " " $2 " " tolower($3)}' | sort > "$OUT/app-R.expected"
grep -E '^int [a-z]+ ' "$OUT/R.txt" | sort > "$OUT/R.actual"
# R.java also names resources that no job uses and that are not written: only those aapt defines are checked
awk 'NR==FNR {have[$2" "$3]=$4; next} ($2" "$3) in have && have[$2" "$3] != $4' \
  "$OUT/R.actual" "$OUT/app-R.expected" > "$OUT/app-R.mismatch"
if [ -s "$OUT/app-R.mismatch" ]; then
  echo "Hand-written R.java disagrees with aapt (fix res/values/public.xml):" >&2
  while read -r _ type field want; do
    have=$(awk -v t="$type" -v f="$field" '$2==t && $3==f {print $4}' "$OUT/R.actual")
    echo "  R.$type.$field: R.java=$want aapt=${have:-<not defined>}" >&2
  done < "$OUT/app-R.mismatch"
  exit 1
fi
# the app's R is the hand-written one; only library R classes are compiled from aapt's output
rm -f "$GEN_R/${APP_PACKAGE//.//}/R.java"

# ---------------------------------------------------------------- 6. AAR classes onto the class path
put_classes() { # scope destdir
  local lib j
  for lib in "$OUT/exploded/$1"/*/; do
    [ -d "$lib" ] || continue
    for j in "$lib/classes.jar" "$lib"/libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$2"
    done
  done
  return 0
}
put_classes main "$CLASSES"
put_classes test "$TEST_CLASSES"
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TEST_CLASSES/META-INF/MANIFEST.MF"

# ---------------------------------------------------------------- 7. Robolectric build-system API
mkdir -p "$TEST_CLASSES/com/android/tools" "$OUT/assets" "$BUILD_DIR/tmp"   # tmp: surefire's java.io.tmpdir
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MAIN_SRC/AndroidManifest.xml
android_merged_resources=$MAIN_SRC/res
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-resources.sh: $(( ${#RES_ARGS[@]} / 2 )) library res dirs, ${#EXTRA_PACKAGES[@]} library R classes," \
  "$(wc -l < "$OUT/missing-attrs.txt") framework attr(s) from android-all, $(wc -l < "$OUT/app-R.expected") app ids verified" >&2
