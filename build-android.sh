#!/usr/bin/env bash
# Unpacks the AAR dependencies, merges their classes into target/classes and builds R and the resource table with aapt.
set -e
T=target; A=$T/aar
for f in $A/*.aar; do d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $f -d $d; [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'; done
l=$(grep -l "android:lStar" -r $A/*/res 2>/dev/null || true); [ -n "$l" ] && sed -i "s/android:lStar/lStar/g" $l
g=$(grep -l "<id " -r $A/*/res 2>/dev/null || true); [ -n "$g" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' $g
S=""; P="com.renvivex.swstclient.module.base:com.renvivex.swstclient.module.camera:com.renvivex.swstclient.module.controller:com.renvivex.swstclient.module.desktop:com.renvivex.swstclient.module.av:com.renvivex.swstclient.module.device:com.renvivex.swstclient.module.screen:com.renvivex.screensharepro.client2:com.renvivex.swstclient.module.document"
for d in $A/*/; do [ -d $d/res ] || continue; S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages $P -F $T/resources.ap_
# android:lStar, renamed above for the old framework table, keeps its framework name in R as well: androidx's colour-state-list inflater reads both.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $(grep -l "int ColorStateListItem_lStar" -r $T/generated-sources/r)
