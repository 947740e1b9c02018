#!/usr/bin/env python3
"""Copies src/main/res to target/res and pins each resource that it holds to its id in R.java
(values/public.xml), so that aapt gives the ids that the committed R.java names."""
import os, re, shutil
from xml.etree import ElementTree

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src, out = os.path.join(base, 'src/main/res'), os.path.join(base, 'target/res')
r_java = open(os.path.join(base, 'src/main/java/com/cyderix/shou/R.java'), encoding='utf-8').read()

pinned = {}  # (type, R name) -> id
for block in re.finditer(r'class (\w+) \{(.*?)\}', r_java, re.S):
    for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', block.group(2)):
        pinned[(block.group(1), name)] = value

shutil.rmtree(out, ignore_errors=True)
shutil.copytree(src, out)
present = {}  # (type, R name) -> name as declared
for folder in os.listdir(out):
    kind = folder.split('-')[0]
    for f in os.listdir(os.path.join(out, folder)):
        if kind != 'values':
            name = f.split('.')[0]
            present[(kind, name)] = name
            continue
        for item in ElementTree.parse(os.path.join(out, folder, f)).getroot():
            kind_of = item.get('type') if item.tag == 'item' else item.tag.replace('string-array', 'array')
            name = item.get('name')
            if kind_of and name:
                present[(kind_of, name.replace('.', '_'))] = name

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for (kind, name), value in sorted(pinned.items(), key=lambda e: e[1]):
    if kind == 'id':
        lines.append('    <item type="id" name="%s"/>' % name)
        present[(kind, name)] = name
    if (kind, name) in present:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, present[(kind, name)], value))
lines.append('</resources>')
with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('\n'.join(lines) + '\n')
