#!/bin/bash
# Stand-in for the P2P native libraries: builds libp2p.so (all the code), librmc.so and librmc_client.so (empty) into OUTDIR.
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(dirname "$(readlink -f "$0")")
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libp2p.so" "$src/p2p.c" -lpthread
for lib in rmc rmc_client; do
    echo "/* $lib: RmcChannel loads it; the code is in libp2p.so */" | gcc -shared -fPIC -x c -o "$out/lib$lib.so" -
done
