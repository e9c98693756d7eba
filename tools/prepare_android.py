#!/usr/bin/env python3
"""The Android part of the Maven build (what the Android Gradle plugin does elsewhere).

  prepare_android.py main  -- unpack the AARs that maven-dependency-plugin copied to target/aars/main:
                              classes.jar and libs/*.jar into target/classes, res/ to target/aar-res;
                              then Debian's aapt makes R.java (target/generated-sources/r) and the
                              resource table target/resources.ap_ from src/main/res and each AAR's res (and src/main/assets).
  prepare_android.py test  -- unpack the classes of the test-only AARs (target/aars/test) into
                              target/test-classes.
"""
import io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def safe(name):
    return not (name.startswith("/") or ".." in name.split("/") or name.endswith("/"))


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if safe(entry) and not re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                path = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as out:
                    out.write(jar.read(entry))


def aars(scope):
    folder = os.path.join(TARGET, "aars", scope)
    return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith(".aar")) if os.path.isdir(folder) else []


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                unpack_jar(z.read(entry), dest)


def unpack_res(aar):
    """Extracts res/ of an AAR; returns (res dir, package) or None when it has no resources."""
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        entries = [e for e in z.namelist() if e.startswith("res/") and safe(e)]
        if not entries:
            return None
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        dest = os.path.join(TARGET, "aar-res", name)
        shutil.rmtree(dest, ignore_errors=True)
        for entry in entries:
            path = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(z.read(entry))
        return os.path.join(dest, "res"), package


def main():
    classes = os.path.join(TARGET, "classes")
    libraries = []
    for aar in aars("main"):
        unpack_classes(aar, classes)
        res = unpack_res(aar)
        if res:
            libraries.append(res)
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src", "main", "res")]
    for res, _ in libraries:
        cmd += ["-S", res]
    packages = sorted({p for _, p in libraries})
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)


def test():
    main_names = {os.path.basename(a) for a in aars("main")}
    for aar in aars("test"):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, os.path.join(TARGET, "test-classes"))


if __name__ == "__main__":
    {"main": main, "test": test}[sys.argv[1]]()
