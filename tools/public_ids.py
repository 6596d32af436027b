#!/usr/bin/env python3
"""Writes res/values/public.xml so that aapt gives every resource that res/ defines
the id that the first commit's R class holds (the R classes stay as they are).
Every id of R is declared there too, so layouts may use them with @id/ or @+id/."""
import os, re, xml.etree.ElementTree as ET

R = 'src/main/java/org/gallalio/anymallog/R.java'
OUT = 'res/values/public.xml'
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'style': 'style', 'attr': 'attr', 'bool': 'bool', 'plurals': 'plurals'}

ids, kind = {}, None
for line in open(R, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+)=(0x7f[0-9a-f]{6});', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

defined = {}
for folder in sorted(os.listdir('res')):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join('res', folder))):
        path = os.path.join('res', folder, name)
        if kind != 'values':
            defined[(kind, name.split('.')[0])] = name.split('.')[0]
        elif path != OUT:
            for el in ET.parse(path).getroot().iter():
                tag = el.get('type') if el.tag == 'item' else VALUE_TAGS.get(el.tag)
                if tag and el.get('name') and ':' not in el.get('name'):
                    defined[(tag, el.get('name').replace('.', '_'))] = el.get('name')

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- written by tools/public_ids.py at build time -->', '<resources>']
for (kind, name), value in sorted(ids.items()):
    if kind == 'id':
        lines.append('    <item type="id" name="%s"/>' % name)
for (kind, name), value in sorted(ids.items()):
    if kind == 'id' or (kind, name) in defined:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, defined.get((kind, name), name), value))
lines.append('</resources>')
os.makedirs('target', exist_ok=True)  # aapt writes target/resources.ap_ next
with open(OUT, 'w', encoding='utf-8') as out:
    out.write('\n'.join(lines) + '\n')
