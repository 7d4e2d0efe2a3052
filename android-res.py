#!/usr/bin/env python3
"""Android packaging step of the Maven build (generate-sources phase, run from the project root).

Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: classes.jar (and libs/*.jar) into
target/classes or target/test-classes, res/ into target/aar-res/<aar>. Then Debian's aapt2 (package aapt; aapt1
cannot give attr the type id 0x04 that the committed R.java uses) builds target/resources.ap_ and the R classes of the
library and stand-in packages (the app keeps its committed R.java, whose ids src/main/res/values/public.xml pins),
and Robolectric's test_config.properties is written.
"""
import glob, io, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.FenveNor.SiYuPlay'
STUB_PACKAGES = ['com.tencent.qcloud.tuikit.tuicontact']   # packages of the resources in stubs/res
NO_RES = re.compile(r'^(support-|recyclerview-v7-|design-)')  # old support library: classes only


def unpack_jar(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith('.class') and not entry.endswith('module-info.class'):
                jar.extract(entry, out)


res_dirs, packages = [], []
for scope, out in (('main', 'classes'), ('test', 'test-classes')):
    for aar in sorted(glob.glob(f'{T}/aars/{scope}/*.aar')):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unpack_jar(z.read(entry), f'{T}/{out}')
            res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if scope != 'main' or NO_RES.match(name) or not res:
                continue
            target = f'{T}/aar-res/{name}'
            shutil.rmtree(target, ignore_errors=True)
            for entry in res:
                z.extract(entry, target)
            res_dirs.append(f'{target}/res')
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

gen, flat = f'{T}/generated-sources/r', f'{T}/flat'
for d in (gen, flat):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
overlays = []
for i, d in enumerate(res_dirs + ['stubs/res', 'src/main/res']):   # later overlays win: the app's own res last
    subprocess.run(['aapt2', 'compile', '--dir', d, '-o', f'{flat}/{i:02d}.zip'], check=True)
    overlays += ['-R', f'{flat}/{i:02d}.zip']
subprocess.run(['aapt2', 'link', '-o', f'{T}/resources.ap_', '-I', FRAMEWORK, '--manifest', 'src/main/AndroidManifest.xml',
                '-A', 'src/main/assets', '--java', gen, '--auto-add-overlay', '--warn-manifest-validation',
                '--extra-packages', ':'.join(sorted(set(packages + STUB_PACKAGES)))] + overlays, check=True)
os.remove(os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java'))

config = f'{T}/test-classes/com/android/tools'
os.makedirs(config, exist_ok=True)
root = os.getcwd()
with open(f'{config}/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
            f'android_merged_assets={root}/src/main/assets\n'
            f'android_resource_apk={root}/{T}/resources.ap_\n'
            f'android_custom_package={APP_PACKAGE}\n')
