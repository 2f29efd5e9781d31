#!/usr/bin/env python3
"""Build step (run by pom.xml before compiling): Maven puts no AAR on a class path, so this
unpacks each AAR's classes into target/classes, runs Debian's aapt over src/main/res and the AARs'
res/ to write R for every package and the resource apk, and writes Robolectric's test_config."""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
target = os.path.join(base, 'target')
aars = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
res_root = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
framework = '/usr/share/android-framework-res/framework-res.apk'
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')

shutil.rmtree(res_root, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
packages, res_dirs = ['com.ralterel.najvasdk'], []
for name in sorted(os.listdir(aars)):
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        for entry in aar.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar_path = os.path.join(target, 'aar-jar.tmp')
                with open(jar_path, 'wb') as out:
                    out.write(aar.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    jar.extractall(classes, [n for n in jar.namelist() if n.endswith('.class')])
                os.remove(jar_path)
        res_entries = [n for n in aar.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res_entries:
            continue
        out_dir = os.path.join(res_root, name[:-4])
        aar.extractall(out_dir, res_entries)
        package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
        packages.append(package)
        res_dirs.append(os.path.join(out_dir, 'res'))
    # old aapt reads <item type="id" name="x"/> where newer AARs write <id name="x"/>
    for folder, _, files in os.walk(os.path.join(res_root, name[:-4])):
        for f in files:
            if folder.split(os.sep)[-1].startswith('values') and f.endswith('.xml'):
                path = os.path.join(folder, f)
                text = open(path, encoding='utf-8').read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    open(path, 'w', encoding='utf-8').write(fixed)

os.makedirs(gen, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(base, 'src', 'main', 'res')]
for d in res_dirs:
    command += ['-S', d]
command += ['-I', framework, '-J', gen, '-F', apk,
            '--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(command, check=True)

config_dir = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, 'test_config.properties'), 'w') as out:
    out.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ralterel.sdk\n'
              % (apk, manifest))
