#!/usr/bin/env bash
# Makes the project's Android library (AAR) dependencies usable by Maven:
# each AAR's classes.jar is placed in the local repository as the jar Maven asks for,
# and its res/ folder is kept for aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
# Debian's aapt and the framework resources it compiles against
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
REPO=$(mvn -B -q -Dstyle.color=never help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
OUT=target/aar; mkdir -p $OUT
missing() { mvn -B -q -U dependency:resolve 2>&1 | sed 's/for project [^ ]*//' | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[0-9][A-Za-z0-9_.-]*[A-Za-z0-9]' | sort -u || true; }
for round in 1 2 3; do
  M=$(missing); [ -z "$M" ] && break
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for c in $M; do IFS=: read g a t v <<<"$c"; echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
    echo '</dependencies></project>'; } > $OUT/pom.xml
  mvn -B -q -f $OUT/pom.xml dependency:resolve >/dev/null
  for c in $M; do IFS=: read g a t v <<<"$c"; d=$REPO/${g//.//}/$a/$v
    rm -rf $OUT/x && mkdir -p $OUT/x && (cd $OUT/x && unzip -q -o $d/$a-$v.aar)
    # classes.jar, with the jars that some older AARs keep in libs/ merged in
    x=$PWD/$OUT/x; mkdir -p $x/c
    for j in $x/classes.jar $x/libs/*.jar; do if [ -f "$j" ]; then (cd $x/c && unzip -q -o "$j"); fi; done
    (cd $x/c && zip -q -r $x/merged.jar . 2>/dev/null) || (cd $x && zip -q merged.jar AndroidManifest.xml)
    cp $x/merged.jar $d/$a-$v.jar
  done
done
M=$(missing); [ -n "$M" ] && { echo "still missing: $M"; exit 1; }
# Unpack the resources of every AAR on the test classpath and build R classes and the resource apk.
mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile=$OUT/cp.txt >/dev/null
RES=(); PKGS=()
for j in $(tr ':' '\n' < $OUT/cp.txt); do aar=${j%.jar}.aar; [ -f "$aar" ] || continue
  n=$(basename ${j%.jar}); rm -rf $OUT/$n; mkdir -p $OUT/$n; (cd $OUT/$n && unzip -q -o "$aar" 'res/*' AndroidManifest.xml 2>/dev/null || true)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $OUT/$n/AndroidManifest.xml | head -1)
  # aapt reads the older form of id items
  [ -d $OUT/$n/res ] && find $OUT/$n/res -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  if [ -d $OUT/$n/res ] && [ -n "$p" ]; then RES+=(-S $OUT/$n/res); PKGS+=($p); fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages $(IFS=:; echo "${PKGS[*]}") -F target/resources.ap_
echo "aars ok: ${#PKGS[@]} libraries with resources"
