#!/usr/bin/env python3
"""Build step (run by the pom in generate-sources): unpacks the AAR dependencies that Maven
copied to <build>/aars and <build>/aars-test, puts their classes on the class path, rewrites
their resources where Debian's aapt v1 rejects them, and runs aapt to make R.java for the app
and each library package, the resource package <build>/resources.ap_ and the
test_config.properties that Robolectric reads. Usage: android_res.py <project dir> <build dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR_ID = "0x01010647"  # android.R.attr.lStar in the API 35 android-all jar
project, build = sys.argv[1], sys.argv[2]
app_res, manifest = f"{project}/src/main/res", f"{project}/src/main/AndroidManifest.xml"


def unpack_classes(aar, name, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = f"{build}/aar/{name}/{os.path.basename(entry)}"
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(dest, [n for n in j.namelist() if n.endswith(".class")])


def rewrite_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]+" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+") format="[^"]+"', r"\1", text)
    def dedupe(m):  # an android: attr named twice in one styleable
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr name="(android:[^"]+)"', line)
            if a and a.group(1) in seen:
                continue
            seen.add(a.group(1)) if a else None
            out.append(line)
        return "\n".join(out)
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


def copy_res(src, dest):
    macros = {}
    for f in glob.glob(f"{src}/values*/*.xml"):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value.strip()
    for folder in os.listdir(src):
        v = re.search(r"-v(\d+)", folder)
        if v and int(v.group(1)) >= 31:
            continue
        for f in os.listdir(f"{src}/{folder}"):
            os.makedirs(f"{dest}/{folder}", exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy(f"{src}/{folder}/{f}", f"{dest}/{folder}/{f}")
                continue
            text = open(f"{src}/{folder}/{f}", encoding="utf-8").read()
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            open(f"{dest}/{folder}/{f}", "w", encoding="utf-8").write(text)


def aapt(*args):
    run = subprocess.run(["aapt", "package", *args], capture_output=True, text=True)
    if run.returncode:
        sys.exit("aapt failed:\n" + "\n".join(l for l in run.stderr.splitlines() if "ResourceType W" not in l))


def lstar_package():
    d = f"{build}/lstar"
    os.makedirs(f"{d}/res/values", exist_ok=True)
    open(f"{d}/AndroidManifest.xml", "w").write('<manifest package="android"/>\n')
    open(f"{d}/res/values/attrs.xml", "w").write(
        f'<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="{LSTAR_ID}"/></resources>\n')
    aapt("-f", "-x", "-M", f"{d}/AndroidManifest.xml", "-S", f"{d}/res", "-F", f"{d}/android.apk")
    return f"{d}/android.apk"


def main():
    res_dirs, packages = [], []
    assets = f"{build}/assets"
    shutil.rmtree(assets, ignore_errors=True)
    if os.path.isdir(f"{project}/src/main/assets"):
        shutil.copytree(f"{project}/src/main/assets", assets)
    os.makedirs(assets, exist_ok=True)
    for folder, classes in (("aars", "classes"), ("aars-test", "test-classes")):
        for aar in sorted(glob.glob(f"{build}/{folder}/*.aar")):
            name = os.path.basename(aar)[:-4]
            unpack_classes(aar, name, f"{build}/{classes}")
            if folder != "aars":
                continue
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
                raw = f"{build}/aar/{name}/raw"
                z.extractall(raw, [n for n in names if n.startswith(("res/", "assets/"))])
                if "R.txt" in names and z.read("R.txt").strip():
                    packages.append(pkg)
            if os.path.isdir(f"{raw}/res"):
                copy_res(f"{raw}/res", f"{build}/aar/{name}/res")
                res_dirs += ["-S", f"{build}/aar/{name}/res"]
            if os.path.isdir(f"{raw}/assets"):
                shutil.copytree(f"{raw}/assets", assets, dirs_exist_ok=True)
    gen = f"{build}/generated-sources/r"
    os.makedirs(gen, exist_ok=True)
    aapt("-f", "-m", "-J", gen, "-M", manifest, "-S", app_res, *res_dirs, "-A", assets, "-I", FRAMEWORK,
         "-I", lstar_package(), "--auto-add-overlay", "--extra-packages", ":".join(sorted(set(packages))),
         "-F", f"{build}/resources.ap_")
    config = f"{build}/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    open(f"{config}/test_config.properties", "w").write(
        f"android_resource_apk={build}/resources.ap_\nandroid_merged_manifest={manifest}\n"
        f"android_merged_assets={assets}\nandroid_custom_package=com.telvavan.dialogoengkor\n")


main()
