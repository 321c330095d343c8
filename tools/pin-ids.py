#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource that the app's res/
defines, and that one of the first commit's id tables numbers, is pinned to that number, so that
the numeric ids in the code keep their values. Names no table numbers get aapt's number.
   $1 = project basedir"""
import os
import re
import sys

BASE = sys.argv[1]
JAVA = os.path.join(BASE, 'src/main/java')
RES = os.path.join(BASE, 'src/main/res')
TABLES = {
    'array': ['app/backup/ConfigIds.java'],
    'drawable': ['app/drawable/DrawableIds.java', 'app/resources/DrawableIds.java'],
    'id': ['app/backup/ViewIds.java', 'app/drawable/ViewIds.java', 'app/resources/ViewIds.java'],
    'layout': ['app/resources/LayoutIds.java'],
    'string': ['app/drawable/StringResources.java', 'app/resources/StringIds.java'],
    'style': ['app/resources/StyleIds.java'],
}
# AnimIds (type 0x01) stays out: aapt v1 gives type 0x01 to attr and aborts otherwise.
SENTINELS = {'firstDrawable', 'lastDrawable'}
ASSIGN = re.compile(r'\b(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;')


def table(kind):
    ids = {}
    for rel in TABLES[kind]:
        text = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(os.path.join(JAVA, rel)).read(), flags=re.S)
        for name, value in ASSIGN.findall(text):
            if name not in SENTINELS:
                ids.setdefault(name, int(value, 0))
    return ids


def defined():
    """Names per type that the app's res/ defines (aapt v1 pins none that only an overlay defines)."""
    names = {}
    add = lambda kind, name: names.setdefault(kind, set()).add(name)
    for root, _, files in os.walk(RES):
        folder = os.path.basename(root).split('-')[0]
        for f in files:
            path = os.path.join(root, f)
            if folder != 'values':
                add(folder, os.path.splitext(f)[0].split('.')[0])
            if not f.endswith('.xml') or f == 'public.xml':
                continue
            text = open(path, encoding='utf-8').read()
            for name in re.findall(r'@\+id/(\w+)', text):
                add('id', name)
            if folder == 'values':
                for tag, name in re.findall(r'<(\w[\w-]*)\s[^>]*?name="([\w.]+)"', text):
                    kind = {'string-array': 'array', 'integer-array': 'array', 'item': None}.get(tag, tag)
                    if tag == 'item':
                        m = re.search(r'<item\s[^>]*type="(\w+)"[^>]*name="%s"|<item\s[^>]*name="%s"[^>]*type="(\w+)"'
                                      % (re.escape(name), re.escape(name)), text)
                        kind = m and (m.group(1) or m.group(2))
                    if kind:
                        add(kind, name)
    return names


def main():
    names = defined()
    lines, used = [], {}
    for kind in sorted(TABLES):
        ids = table(kind)
        for name in sorted(names.get(kind, ())):
            key = name.replace('.', '_') if kind == 'style' else name
            if key not in ids:
                continue
            value = ids[key]
            if value in used:
                print('pin-ids: %s/%s and %s both numbered 0x%08x; %s left to aapt'
                      % (kind, name, used[value], value, name), file=sys.stderr)
                continue
            used[value] = '%s/%s' % (kind, name)
            if kind == 'id':  # aapt v1 pins an id only when a values file declares it
                lines.append('    <item type="id" name="%s"/>' % name)
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    out = '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin-ids.py from the id tables -->\n<resources>\n%s\n</resources>\n' % '\n'.join(lines)
    path = os.path.join(RES, 'values/public.xml')
    if not os.path.exists(path) or open(path).read() != out:
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write(out)


main()
