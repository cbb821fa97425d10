#!/bin/sh
# The generate-sources step of pom.xml: puts the AAR libraries' classes on the class paths, makes R
# and target/app.ap_ with Debian's aapt, and runs the greenDAO schema program.
# $1: the compile class path, which holds greendao-generator.
set -e
out=target/generated-sources/app
mkdir -p target/aar target/classes target/test-classes $out
n=0
res=
packages=

# Unpacks each AAR listed in $1 and its jars' classes into $2
unpack() {
    for aar in $(tr ':' ' ' < $1); do
        n=$((n + 1))
        dir=target/aar/$n-$(basename $aar .aar)
        unzip -qo $aar -d $dir
        for jar in $dir/classes.jar $dir/libs/*.jar; do
            # unzip exits 11 on an empty jar
            [ ! -f $jar ] || unzip -qo $jar -x 'META-INF/*' -d $2 || [ $? = 11 ]
        done
        [ ! -d $dir/res ] || res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
    done
}

unpack target/aar-main.txt target/classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    -J $out --extra-packages ${packages#:} -F target/app.ap_
unpack target/aar-test.txt target/test-classes

java -cp "$1" src/schema/PelvarenSchema.java $out
