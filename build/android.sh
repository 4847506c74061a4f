#!/bin/sh
# Run by Maven: Capacitor (npm), the androidx AARs, aapt's resources and R, Robolectric's config.
set -e
D=$PWD/target/android
CAP=$D/cap/package/capacitor/src/main
mkdir -p $D/cap $D/lib $D/aar target/classes target/test-classes/com/android/tools
[ -d $CAP ] || (cd $D/cap && npm pack -q @capacitor/android@7.6.10 >/dev/null && tar xzf capacitor-android-7.6.10.tgz)

# The androidx closure, flat: their POMs pin conflicting exact versions.
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  sed 's|\(.*\):\(.*\):\(.*\):\(.*\)|<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>|' <<END
androidx.activity:activity:1.9.2:aar
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0:aar
androidx.appcompat:appcompat-resources:1.7.0:aar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar
androidx.collection:collection-jvm:1.4.2:jar
androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar
androidx.core:core:1.15.0:aar
androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.fragment:fragment:1.8.4:aar
androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-runtime:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel:2.6.2:aar
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2:aar
androidx.savedstate:savedstate:1.2.1:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar
androidx.webkit:webkit:1.12.1:aar
org.apache.cordova:framework:10.1.1:aar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar
androidx.test:monitor:1.8.0:aar
END
  echo '</dependencies></project>'; } > $D/deps.xml
mvn -q -B -f $D/deps.xml dependency:copy-dependencies -DoutputDirectory=$D/lib

# Classes onto the class path; AAR res and packages for aapt.
RES="-S src/main/res -S $CAP/res"; PKGS=com.getcapacitor.android
for f in $D/lib/*.jar $D/lib/*.aar; do
  n=$(basename $f); x=$D/aar/$n
  case $n in
    *.jar) unzip -qn $f -x 'META-INF/*' -d target/classes 2>/dev/null;;
    *.aar) [ -d $x ] || unzip -qo $f -d $x
      unzip -qn $x/classes.jar -x 'META-INF/*' -d target/classes 2>/dev/null
      if [ -d $x/res ]; then
        find $x/res -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        RES="$RES -S $x/res"
        if [ -s $x/R.txt ]; then PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml); fi
      fi ;;
  esac
done

# Linked against Debian's framework-res (API 29) and an 'android' package for android.R.attr.lStar.
mkdir -p $D/assets $D/gen $D/fw/res/values
echo '<manifest package="android"/>' > $D/fw/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $D/fw/res/values/attrs.xml
aapt package -f -x -M $D/fw/AndroidManifest.xml -S $D/fw/res -F $D/fw.apk
cp -r $CAP/assets/. src/main/assets/. $D/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk -I $D/fw.apk -A $D/assets \
  -m -J $D/gen --extra-packages $PKGS -F $D/resources.apk 2>$D/aapt.log || { cat $D/aapt.log; exit 1; }
rm -f $D/gen/com/belmetor/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.belmetor.app\n' \
  $PWD/src/main/AndroidManifest.xml $D/resources.apk > target/test-classes/com/android/tools/test_config.properties
