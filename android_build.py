#!/usr/bin/env python3
"""Android build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
target/aars, cleans their res/ for Debian's aapt 1, makes R for the app and each library package,
compiles R into target/classes and writes the resource package and the config Robolectric reads."""
import glob, os, re, shutil, subprocess, zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(BASE, 'target')
APP = 'ralvolin.free.shoppingcart'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar, classes_dir, res_root):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]
        for n in jars:
            with zipfile.ZipFile(z.open(n)) as j:
                for member in j.namelist():
                    if member.endswith('.class') or member.endswith('.kotlin_module'):
                        j.extract(member, classes_dir)
        if res_root is None:
            return None
        package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not res:
            return package, None
        out = os.path.join(res_root, name)
        for n in res:
            z.extract(n, out)
        return package, os.path.join(out, 'res')


def clean(res_dir, seen_attrs):
    """Rewrites what aapt 1 rejects in a library's res/ (see shared/ANDROID-BUILD.md)."""
    for path in sorted(glob.glob(os.path.join(res_dir, '*', '*.xml'))):
        text = open(path, encoding='utf-8').read()
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>[^<]*</id>', r'<item type="id" name="\1"/>', text)

            def attrs(part, top):
                def attr(m):
                    name, whole = m.group(1), m.group(0)
                    if name.startswith('android:'):
                        return re.sub(r'\s+format="[^"]*"', '', whole)
                    if not top and 'format=' not in whole and whole.endswith('/>'):
                        return whole  # a reference inside a declare-styleable
                    if name in seen_attrs:  # defined by an earlier folder: drop it, or refer to it
                        return '' if top else '<attr name="%s"/>' % name
                    seen_attrs.add(name)
                    return whole
                return re.sub(r'<attr\s[^>]*?name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, part, flags=re.S)
            parts = re.split(r'(<declare-styleable.*?</declare-styleable>)', text, flags=re.S)
            text = ''.join(attrs(part, i % 2 == 0) for i, part in enumerate(parts))
        else:
            text = text.replace('"@id/', '"@+id/')
        open(path, 'w', encoding='utf-8').write(text)


def main():
    res_root = os.path.join(T, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    main_aars = sorted(glob.glob(os.path.join(T, 'aars', 'main', '*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    packages, res_dirs, seen = [], [], set()
    for aar in main_aars:
        package, res = unpack(aar, os.path.join(T, 'classes'), res_root)
        if package not in (APP, 'androidx.cardview') and package not in packages:
            packages.append(package)
        if res:
            res_dirs.append(res)
    for aar in sorted(glob.glob(os.path.join(T, 'aars', 'test', '*.aar'))):
        if os.path.basename(aar) not in main_names:
            unpack(aar, os.path.join(T, 'test-classes'), None)

    app_res = os.path.join(BASE, 'src', 'main', 'res')
    for res in res_dirs:
        clean(res, seen)

    gen = os.path.join(T, 'generated-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', app_res]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-J', gen, '--extra-packages', ':'.join(packages), '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    sources = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '--release', '8', '-d', os.path.join(T, 'classes')] + sources,
                   check=True, stderr=subprocess.DEVNULL)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP)


if __name__ == '__main__':
    main()
