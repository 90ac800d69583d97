#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Unpacks the AARs that the dependency plugin copied to target/aars, puts their classes in
target/classes (the class path that javac and surefire both see), rewrites their aapt 2
resources for Debian's aapt 1, links them with the app's resources into target/resources.ap_
with an R class for every package, and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import subprocess
import zipfile

TOP = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(TOP, 'target')
MANIFEST = os.path.join(TOP, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
RESOURCES = os.path.join(TARGET, 'resources.ap_')


def rewrite(path, *rules):
    with open(path, encoding='utf-8') as handle:
        text = handle.read()
    for pattern, replacement in rules:
        text = re.sub(pattern, replacement, text)
    with open(path, 'w', encoding='utf-8') as handle:
        handle.write(text)


def main():
    res_dirs, packages = [os.path.join(TOP, 'src', 'main', 'res')], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        out = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
        # Unpacked once per target folder; the rewrites below change nothing a second time.
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as archive:
                archive.extractall(out)
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as archive:
                        archive.extractall(os.path.join(TARGET, 'classes'))
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as handle:
            package = re.search(r'package="([^"]+)"', handle.read()).group(1)
        if package not in packages:
            packages.append(package)
        res = os.path.join(out, 'res')
        if not os.path.isdir(res):
            continue
        values = os.path.join(res, 'values', 'values.xml')
        if os.path.isfile(values):
            rewrite(values, (r'<id name=', '<item type="id" name='),
                    (r'<attr format="[^"]*" name="android:', '<attr name="android:'))
        for layout in glob.glob(os.path.join(res, 'layout*', '*.xml')):
            rewrite(layout, (r'"@id/', '"@+id/'))
        res_dirs.append(res)

    generated = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(generated, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-I', FRAMEWORK, '-J', generated, '--extra-packages', ':'.join(packages),
                '-F', RESOURCES]
    subprocess.run(command, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as handle:
        handle.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.seltanor\n'
                     % (MANIFEST, RESOURCES))


if __name__ == '__main__':
    main()
