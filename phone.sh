#!/bin/sh
# Starts the app in MicroEmulator's window as phone NAME (default "a"), after `mvn package`.
# Each phone keeps its own RMS and file system under phones/NAME/: the JSR-75 root is
# phones/NAME/fs/root1/, with the phone's photos/, music/ and videos/ folders.
set -e
name=${1:-a}
here=$(cd "$(dirname "$0")" && pwd)
home="$here/phones/$name"
mkdir -p "$home/.microemulator" "$home/fs/root1/photos" "$home/fs/root1/music" "$home/fs/root1/videos"
cat > "$home/.microemulator/config2.xml" <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className><properties><property name="fsRoot" value="$home/fs/"/></properties></extension></extensions></config>
XML
cd "$here/target"
exec java -Duser.home="$home" \
  -Dfileconn.dir.photos=file:///root1/photos/ -Dfileconn.dir.music=file:///root1/music/ \
  -Dfileconn.dir.videos=file:///root1/videos/ -Dfileconn.dir.memorycard=file:///root1/ \
  -cp "$(cat emulator.classpath):jaltemex-stubs.jar" org.microemu.app.Main --quit \
  --appclasspath jaltemex.jar com.jaltemex.midp2.JaltemexMidlet --propertiesjad jaltemex.jad
