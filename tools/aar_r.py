#!/usr/bin/env python3
"""Writes the R class of each AAR in a folder from its R.txt, as an Android build would, so that
library classes that refer to their own R load. A library's R.txt holds 0 for its own ids; each gets
a distinct value outside the app's package (0x7e), as view tags need. Usage: aar_r.py AAR_DIR OUTPUT_SOURCE_DIR"""
import collections, os, re, sys, zipfile

aar_dir, out_dir = sys.argv[1], sys.argv[2]
classes = collections.defaultdict(lambda: collections.defaultdict(dict))
next_id = 0x7e000001
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        if 'R.txt' not in aar.namelist():
            continue
        package = re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml')).group(1).decode()
        for line in aar.read('R.txt').decode().splitlines():
            parts = line.split(' ', 3)
            if len(parts) == 4:
                kind, rtype, field, value = parts
                if kind == 'int' and rtype != 'styleable' and int(value, 16) == 0:
                    value, next_id = hex(next_id), next_id + 1
                classes[package][rtype][field] = (kind, value)
for package, types in classes.items():
    folder = os.path.join(out_dir, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as out:
        out.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, fields in sorted(types.items()):
            out.write('  public static final class %s {\n' % rtype)
            for field, (kind, value) in sorted(fields.items()):
                out.write('    public static %s %s = %s;\n' % (kind, field, value))
            out.write('  }\n')
        out.write('}\n')
