#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): makes the AAR libraries usable by a plain Maven build.

1. Unpacks each AAR that copy-dependencies put in target/aars; its classes.jar and libs/*.jar go
   into target/classes, where javac, kotlinc and the tests see them.
2. Copies each AAR's res, mended for Debian's aapt 10 (see mend_values / mend_xml).
3. Runs aapt over src/main/res, stubs/res and the AARs' res: R.java for the app and for every
   library package, and target/resources.ap_ for Robolectric.
4. Writes com/android/tools/test_config.properties, which tells Robolectric where they are.
"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
aars = os.path.join(target, "aars")
unpacked = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zendavel.qnapauthenticator"
# The maker's UI library: its R is imported by QBU_EndOfLifeFragment.
LIBRARY_PACKAGES = ["com.lanmetro.base.ui"]


def extract_jar(data, names_seen):
    with zipfile.ZipFile(data) as jar:
        for info in jar.infolist():
            name = info.filename
            if info.is_dir() or (name.startswith("META-INF/") and not name.endswith(".kotlin_module")):
                continue
            if name in names_seen:
                continue
            names_seen.add(name)
            path = os.path.join(classes, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(jar.read(info))


def macros(text):
    return dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))


def mend_values(text, macro_map):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
    for name, value in macro_map.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr [^>]*name="android:[^>]*>', lambda a: re.sub(r'\s+format="[^"]*"', "", a.group(0)), m.group(0))
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    return text


def mend_xml(text, macro_map):
    for name, value in macro_map.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    return text.replace('"@id/', '"@+id/')


def mend_res(res):
    if not os.path.isdir(res):
        return
    macro_map = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                with open(os.path.join(root, f), encoding="utf-8") as fh:
                    macro_map.update(macros(fh.read()))
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        if qualifier_too_new(folder):
            shutil.rmtree(path)
            continue
        for f in os.listdir(path):
            if not f.endswith(".xml"):
                continue
            p = os.path.join(path, f)
            with open(p, encoding="utf-8") as fh:
                text = fh.read()
            text = mend_values(text, macro_map) if folder.startswith("values") else mend_xml(text, macro_map)
            with open(p, "w", encoding="utf-8") as fh:
                fh.write(text)


def qualifier_too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def main():
    os.makedirs(classes, exist_ok=True)
    seen, res_dirs, packages = set(), [], []
    for aar in sorted(os.listdir(aars)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-4]
        dest = os.path.join(unpacked, name)
        if not os.path.isfile(os.path.join(dest, "AndroidManifest.xml")):  # unpacked by an earlier run
            with zipfile.ZipFile(os.path.join(aars, aar)) as z:
                z.extractall(dest + ".tmp")
                for entry in z.namelist():
                    if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                        extract_jar(os.path.join(dest + ".tmp", entry), seen)
            mend_res(os.path.join(dest + ".tmp", "res"))
            os.rename(dest + ".tmp", dest)
        with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
    with open(os.path.join(target, "aar-res-dirs.txt"), "w") as f:
        f.write("\n".join(res_dirs) + "\n")

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    extra = sorted(set(packages + LIBRARY_PACKAGES) - {APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", manifest,
           "-S", os.path.join(base, "src", "main", "res"), "-S", os.path.join(base, "stubs", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--auto-add-overlay", "--extra-packages", ":".join(extra), "-I", framework,
            "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)
    for root, _, files in os.walk(gen):
        for f in files:
            if f == "R.java":
                p = os.path.join(root, f)
                with open(p, encoding="utf-8") as fh:
                    text = fh.read()
                # android:lStar was dropped from the AARs' res for aapt 10; core's ColorStateList
                # inflation still reads this index.
                m = re.search(r"public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);", text)
                if m and "ColorStateListItem_android_lStar" not in text:
                    text = text.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar=" + m.group(2) + ";")
                    with open(p, "w", encoding="utf-8") as fh:
                        fh.write(text)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(target, "resources.ap_"), APP_PACKAGE))


main()
