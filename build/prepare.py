#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (README, "How it is built").

Gathers the app's sources (src/main/java, less the exclude list, and each stand-in folder of
stubs/) into BUILD/src-main, unpacks the AARs that Maven copied to BUILD/aars (their classes
into BUILD/classes, their resources, made readable for aapt 1, into BUILD/aar-res), runs Debian's
aapt to make R for the app, kingswood and every library package, and remaps the Kotlin Android
Extensions plugin for the compiler that kotlin-maven-plugin runs.
Arguments: BUILD_DIR EXCLUDES (comma-separated folders under src/main/java/com/obvaria whose own
files are left out, or "none") [TESTS: comma-separated globs of the test files to compile, paths
under src/test/java or its com/obvaria/sbt_integration; default all]. The tests go to BUILD/src-test.
"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1])
EXCLUDES = [] if sys.argv[2] in ("none", "") else [e.strip() for e in sys.argv[2].split(",") if e.strip()]
APP_TESTS = "com/obvaria/sbt_integration/"
TESTS = (sys.argv[3] if len(sys.argv) > 3 else "*").split(",")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGES = ["com.obvaria.sbt_integration.kingswood"]
TOOLS = os.path.join(BUILD, "tools")
CLASSES = os.path.join(BUILD, "classes")


def remap(src, dst, *pairs):
    cp = os.pathsep.join(os.path.join(TOOLS, j) for j in ("asm.jar", "asm-commons.jar"))
    subprocess.run(["java", "-cp", cp, os.path.join(ROOT, "build", "Remap.java"), src, dst, *pairs], check=True)


def gather_sources():
    dst = os.path.join(BUILD, "src-main")
    for d, _, files in os.walk(dst):  # aapt rewrites each R.java
        for f in files:
            if f != "R.java":
                os.remove(os.path.join(d, f))
    java = os.path.join(ROOT, "src", "main", "java")
    skip = [os.path.join(java, "com", "obvaria", e) for e in EXCLUDES]
    roots = [java]
    stubs = os.path.join(ROOT, "stubs")
    if os.path.isdir(stubs):
        roots += [os.path.join(stubs, d) for d in sorted(os.listdir(stubs))
                  if d != "server" and os.path.isdir(os.path.join(stubs, d))]
    for root in roots:
        for d, _, files in os.walk(root):
            if d in skip:
                continue
            for f in files:
                if f.endswith((".kt", ".java")):
                    out = os.path.join(dst, os.path.relpath(d, root))
                    os.makedirs(out, exist_ok=True)
                    shutil.copy2(os.path.join(d, f), out)


def gather_tests():
    dst = os.path.join(BUILD, "src-test")
    shutil.rmtree(dst, ignore_errors=True)
    root = os.path.join(ROOT, "src", "test", "java")
    for d, _, files in os.walk(root):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), root)
            if any(fnmatch.fnmatch(rel, t.strip()) or fnmatch.fnmatch(rel, APP_TESTS + t.strip()) for t in TESTS):
                os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(d, f), os.path.join(dst, rel))


def fix_values(text):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"(<attr\s+name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:[^\"]+\")", r"<attr \1", text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def copy_res(src, dst):
    for d in os.listdir(src):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s, t = os.path.join(src, d, f), os.path.join(dst, d, f)
            if f.endswith(".xml") and (d.startswith("values") or d.startswith("layout")):
                text = open(s, encoding="utf-8").read()
                text = fix_values(text) if d.startswith("values") else text.replace('"@id/', '"@+id/')
                open(t, "w", encoding="utf-8").write(text)
            else:
                shutil.copy2(s, t)


def unpack_aars():
    aars = os.path.join(BUILD, "aars")
    res_dirs, packages = [], []
    os.makedirs(CLASSES, exist_ok=True)
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith(".aar"):
            continue
        stem = name[:-4]
        out = os.path.join(BUILD, "aar", stem)
        if not os.path.exists(os.path.join(out, ".unpacked")):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
            for jar in jars:
                if not os.path.isfile(jar):
                    continue
                if "compact-calendar-view" in stem:
                    fixed = jar + ".remapped"
                    remap(jar, fixed, "android/support/v4/view/GestureDetectorCompat=androidx/core/view/GestureDetectorCompat")
                    jar = fixed
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF/"):
                            z.extract(entry, CLASSES)
            if os.path.isdir(os.path.join(out, "res")):
                copy_res(os.path.join(out, "res"), os.path.join(out, "res-aapt"))
            open(os.path.join(out, ".unpacked"), "w").close()
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.isfile(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
        res = os.path.join(out, "res-aapt")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
    return res_dirs, packages


def run_aapt(res_dirs, packages):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["-I", FRAMEWORK, "-J", os.path.join(BUILD, "src-main"),
            "--extra-packages", ":".join(packages + APP_PACKAGES),
            "-F", os.path.join(BUILD, "resources.ap_")]
    subprocess.run(cmd, check=True)


def remap_plugin():
    src = os.path.join(TOOLS, "kotlin-android-extensions.jar")
    dst = os.path.join(TOOLS, "kotlin-android-extensions-remapped.jar")
    if not os.path.exists(dst):
        remap(src, dst, "org/jetbrains/kotlin/com/intellij/=com/intellij/")


gather_sources()
gather_tests()
res_dirs, packages = unpack_aars()
run_aapt(res_dirs, packages)
remap_plugin()
