#!/usr/bin/env python3
"""Build step that Maven runs before compiling (pom.xml, generate-sources).

Maven puts no AAR on a class path, and Debian's aapt is version 1. This step takes the AARs that
dependency:copy-dependencies left in <target>/aars and:
  1. unpacks their classes.jar and libs/*.jar into <target>/classes, where javac and surefire see them;
  2. copies their res/ into <target>/aar-res, rewriting the forms only aapt2 knows;
  3. runs aapt once over src/main/res and every library's res, giving <target>/resources.ap_ and the
     full symbol table <target>/R.txt;
  4. writes each library's R class from its own R.txt with the numbers aapt gave, into
     <target>/generated-sources/r. The app's own R is src/main/java/com/teltanor/R.java, whose numbers
     res/values/public.xml pins, so aapt's copy of it is not kept.

Usage: android_resources.py <target dir> <framework resources (-I of aapt)>"""
import glob, os, re, shutil, subprocess, sys, tempfile, zipfile

target, framework = sys.argv[1], sys.argv[2]
classes_dir = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
gen_dir = os.path.join(target, "generated-sources", "r")


def unpack_jar(data):
    with tempfile.TemporaryFile() as f:
        f.write(data)
        with zipfile.ZipFile(f) as jar:
            for name in jar.namelist():
                if not name.startswith("META-INF/") and name != "module-info.class":
                    jar.extract(name, classes_dir)


def rewrite(path, macros):
    if not path.endswith(".xml"):
        return
    with open(path, encoding="utf-8") as f:
        text = f.read()
    # <macro name="n">value</macro> is aapt2's; aapt1 gets each @macro/n replaced by its value.
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    if "/values" in path:
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    elif "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


shutil.rmtree(res_root, ignore_errors=True)
shutil.rmtree(gen_dir, ignore_errors=True)
libraries = []  # (package, R.txt text)
res_dirs = []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(z.read(entry))
        res_files = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if res_files:
            macros = {}
            for entry in res_files:
                z.extract(entry, os.path.join(res_root, name))
                if entry.startswith("res/values"):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(entry).decode()))
            for entry in res_files:
                rewrite(os.path.join(res_root, name, entry), macros)
            res_dirs.append(os.path.join(res_root, name, "res"))
        symbols = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        if symbols.strip():
            libraries.append((package, symbols))

with tempfile.TemporaryDirectory() as aapt_gen:
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-I", framework, "-A", "src/main/assets", "-F", os.path.join(target, "resources.ap_"),
               "-J", aapt_gen, "--output-text-symbols", target, "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

# Full table: "int color black 0x7f050021", "int[] styleable X { 0x.., 0x.. }".
values = {}
for line in open(os.path.join(target, "R.txt"), encoding="utf-8"):
    java_type, res_type, res_name, value = line.strip().split(" ", 3)
    values[(res_type, res_name)] = (java_type, value)

for package, symbols in libraries:
    types = {}
    for line in symbols.splitlines():
        if line.strip():
            _, res_type, res_name, _ = line.strip().split(" ", 3)
            if (res_type, res_name) in values:
                types.setdefault(res_type, []).append(res_name)
    out = ["package %s;" % package, "", "public final class R {"]
    for res_type, names in sorted(types.items()):
        out.append("    public static final class %s {" % res_type)
        for res_name in names:
            java_type, value = values[(res_type, res_name)]
            out.append("        public static %s %s = %s;" % (java_type, res_name, value))
        out.append("    }")
    out.append("}")
    package_dir = os.path.join(gen_dir, *package.split("."))
    os.makedirs(package_dir, exist_ok=True)
    with open(os.path.join(package_dir, "R.java"), "w", encoding="utf-8") as f:
        f.write("\n".join(out) + "\n")
