#!/usr/bin/env bash
# Prepares the Android app for a plain-JVM Maven build (exec-maven-plugin runs it in generate-sources):
#   1. unpacks each AAR's classes.jar and libs/*.jar: target/aars/main -> target/classes,
#      target/aars/test -> target/test-classes (maven-dependency-plugin copied the AARs there in initialize);
#   2. compiles src/main/res plus every AAR's res with aapt 1 against Debian's framework-res.apk:
#      the app's R.java (aapt) and each library's R.java (gen-lib-r.pl, from the AAR's R.txt)
#      -> target/generated-sources/aapt, binary resources -> target/resources.ap_;
#   3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Usage: bash build/prepare.sh [PROJECT_DIR] [APP_PACKAGE]
# Environment: FRAMEWORK_RES (framework-res.apk), MAX_RES_API (res folders -vN with N above it are dropped),
#              PREPARE_NO_INSTALL=1 (never apt-get install missing tools).
set -euo pipefail

BASE=$(cd "${1:-$(dirname "$0")/..}" && pwd)
PKG=${2:-com.taltato.hearthstone}
TARGET=${TARGET_DIR:-$BASE/target}
WORK=$TARGET/android
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/resources.ap_
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAX_RES_API=${MAX_RES_API:-30}
HELPER=$BASE/build/aapt-compat.pl
APP_RES=$BASE/src/main/res
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_ASSETS=$BASE/src/main/assets

die() { echo "prepare.sh: $*" >&2; exit 1; }

# --- tools: aapt 1, framework-res.apk, unzip, perl (Debian packages) ---
missing=
command -v aapt >/dev/null 2>&1 || missing="$missing aapt"
[ -f "$FRAMEWORK_RES" ] || missing="$missing android-framework-res"
command -v unzip >/dev/null 2>&1 || missing="$missing unzip"
command -v perl >/dev/null 2>&1 || missing="$missing perl"
if [ -n "$missing" ]; then
    if [ -z "${PREPARE_NO_INSTALL:-}" ] && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
        echo "prepare.sh: installing$missing" >&2
        apt-get update -qq >/dev/null
        # shellcheck disable=SC2086 # one word per package
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
    else
        die "missing$missing; run: apt-get install -y$missing"
    fi
fi
[ -f "$APP_MANIFEST" ] || die "no $APP_MANIFEST"
mkdir -p "$WORK/aar"

# --- 1. AAR classes ---
# unpack_aars AAR_DIR CLASS_DIR: explodes each AAR once (target/android/aar/NAME), copies its jars' content
unpack_aars() {
    local src=$1 out=$2 aar name dir jar size
    mkdir -p "$out"
    [ -d "$src" ] || return 0
    for aar in "$src"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$WORK/aar/$name
        size=$(wc -c <"$aar")
        if [ "$(cat "$dir/.unpacked" 2>/dev/null)" != "$size" ]; then # released AARs never change: explode once
            rm -rf "$dir"
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            echo "$size" >"$dir/.unpacked"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                unzip -qo "$jar" -d "$out"
            fi
        done
    done
    rm -f "$out/META-INF/MANIFEST.MF" "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA
}
unpack_aars "$TARGET/aars/main" "$TARGET/classes"
unpack_aars "$TARGET/aars/test" "$TARGET/test-classes"

# --- 2. resources ---
rm -rf "$WORK/res" "$GEN" "$APK"
mkdir -p "$WORK/res/lib" "$GEN"

# public attrs of the framework aapt links against; anything else named android:X gets rewritten
aapt dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\): flags=0x40000000.*/\1/p' \
    | sort -u >"$WORK/framework-attrs.txt"
[ -s "$WORK/framework-attrs.txt" ] || die "could not read attrs from $FRAMEWORK_RES"

# copy_res SRC DEST: copies a res folder, dropping folders qualified for an API above MAX_RES_API
copy_res() {
    local d v
    mkdir -p "$2"
    cp -R "$1"/. "$2"/
    for d in "$2"/*; do
        case ${d##*/} in
            *-v[0-9]*)
                v=${d##*-v}
                case $v in *[!0-9]*) continue ;; esac
                if [ "$v" -gt "$MAX_RES_API" ]; then rm -rf "$d"; fi
                ;;
        esac
    done
}

# manifest_package MANIFEST: the package attribute of <manifest>
manifest_package() {
    tr '\n\r\t' '   ' <"$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'
}

res_dirs=()
if [ -d "$APP_RES" ]; then
    copy_res "$APP_RES" "$WORK/res/app"
    res_dirs+=("$WORK/res/app") # first -S wins over later ones: the app overrides its libraries
fi
lib_rtxt=() # PACKAGE=R.txt of each AAR that has resources or R symbols
if [ -d "$TARGET/aars/main" ]; then
    for aar in "$TARGET/aars/main"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$WORK/aar/$name
        rtxt=$dir/R.txt
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            copy_res "$dir/res" "$WORK/res/lib/$name"
            res_dirs+=("$WORK/res/lib/$name")
            [ -s "$rtxt" ] || rtxt=$WORK/R.txt # no symbol list: give it every symbol
        elif [ ! -s "$rtxt" ]; then
            continue # no resources of its own nor R symbols: no R class needed
        fi
        p=$(manifest_package "$dir/AndroidManifest.xml")
        if [ -n "$p" ] && [ "$p" != "$PKG" ]; then lib_rtxt+=("$p=$rtxt"); fi
    done
fi

# manifest copy: package attribute, ${applicationId} placeholder, attrs unknown to this framework
cp "$APP_MANIFEST" "$WORK/AndroidManifest.xml"
PKG=$PKG perl -0pi -e 's/<manifest\b(?![^>]*\spackage=)/<manifest package="$ENV{PKG}"/; s/\$\{applicationId\}/$ENV{PKG}/g' \
    "$WORK/AndroidManifest.xml"

# aapt2/new-framework constructs -> aapt 1 (see aapt-compat.pl)
find "$WORK/res" "$WORK/AndroidManifest.xml" -name '*.xml' -print0 \
    | xargs -0 perl "$HELPER" "$WORK/framework-attrs.txt" >"$WORK/unknown-attrs.txt"
mkdir -p "$WORK/res/compat/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    sort -u -k1,1 "$WORK/unknown-attrs.txt" | while read -r attr format; do
        echo "    <attr name=\"android_$attr\" format=\"$format\"/>"
    done
    echo '</resources>'
} >"$WORK/res/compat/values/android_compat_attrs.xml"
# ids pinned in public.xml must exist as values: aapt 1 checks <public> before it collects layouts' @+id
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    if [ -d "$WORK/res/app" ]; then
        find "$WORK/res/app" -path '*/values*/*.xml' -exec cat {} + \
            | perl -ne 'for (/<public\b([^>]*)>/g) { print "    <item type=\"id\" name=\"$1\"/>\n" if /\btype="id"/ && /\bname="([^"]+)"/ }' \
            | sort -u
    fi
    echo '</resources>'
} >"$WORK/res/compat/values/public_ids.xml"
res_dirs+=("$WORK/res/compat")

args=(package -f -m --auto-add-overlay --non-constant-id --output-text-symbols "$WORK"
    -M "$WORK/AndroidManifest.xml" -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK")
if [ -d "$APP_ASSETS" ]; then args+=(-A "$APP_ASSETS"); fi
for d in "${res_dirs[@]}"; do args+=(-S "$d"); done
# <public> entries naming a resource that no res folder defines (e.g. from another library version)
# are dropped and aapt runs again; they are listed in target/android/dropped-public.txt
rm -f "$WORK/dropped-public.txt"
tries=0
until aapt "${args[@]}" >"$WORK/aapt.log" 2>&1; do
    tries=$((tries + 1))
    undefined=$(sed -n 's/.*error: Public symbol \([^ ]*\) declared here is not defined\./\1/p' "$WORK/aapt.log" | sort -u)
    if [ -z "$undefined" ] || [ "$tries" -gt 5 ] || [ ! -d "$WORK/res/app" ]; then
        grep -v -e 'warning:' -e 'has no default translation' "$WORK/aapt.log" >&2 || true
        die "aapt failed (full log: $WORK/aapt.log)"
    fi
    printf '%s\n' "$undefined" >>"$WORK/dropped-public.txt"
    # shellcheck disable=SC2016 # perl code
    find "$WORK/res/app" -path '*/values*/*.xml' -print0 | DROP=$WORK/dropped-public.txt xargs -0 perl -i -ne '
        BEGIN { open(my $f, "<", $ENV{DROP}) or die; %drop = map { chomp; ($_ => 1) } <$f> }
        if (/<public\b/ && /\btype="([^"]+)"/) { my $t = $1; next if /\bname="([^"]+)"/ && $drop{"$t/$1"} }
        print;'
done
if [ -s "$WORK/dropped-public.txt" ]; then
    echo "prepare.sh: dropped $(wc -l <"$WORK/dropped-public.txt") <public> entries with no resource behind them (see $WORK/dropped-public.txt)" >&2
fi
# libraries' R classes: their own symbols with the app's final ids (aapt 1's --extra-packages would copy all)
if [ ${#lib_rtxt[@]} -gt 0 ]; then
    perl "$BASE/build/gen-lib-r.pl" "$WORK/R.txt" "$GEN" "${lib_rtxt[@]}"
fi

# --- 3. Robolectric's test config (Robolectric reads these three keys) ---
mkdir -p "$TARGET/test-classes/com/android/tools"
cat >"$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$WORK/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
EOF
