#!/usr/bin/env bash
# Packs the example app with the launcher and runs it with java -jar: bash example/run.sh ARGS
set -e
cd "$(dirname "$0")/.."
mvn -q -B -ntp compile dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=target/loader.cp
w=target/example
rm -rf $w && mkdir -p $w/greeter $w/app/BOOT-INF/classes $w/lib
javac -d $w/greeter example/Greeter.java
jar cf $w/lib/greeter.jar -C $w/greeter .
javac -cp $w/greeter -d $w/app/BOOT-INF/classes example/Hello.java
(cd $w/app && jar xf "$(cat ../../loader.cp)" org)
cp -r target/classes/. $w/app/
mkdir $w/app/META-INF
echo "greeter.jar,example,greeter,1.0" > $w/app/META-INF/jadDependencyList.txt
printf 'Main-Class: com.solratro.devtools.maven.loader.JadPropertiesLauncher\nStart-Class: Hello\n' > $w/manifest
jar cfm $w/app.jar $w/manifest -C $w/app .
cd $w && java -jar app.jar "$@"
