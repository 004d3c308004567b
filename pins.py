#!/usr/bin/env python3
"""Run by aapt.sh: writes target/pins/values/{public,ids}.xml so that aapt puts each resource that
src/main/res defines (and recyclerview's) at the id that the committed R.java files give; every id
of R.java is declared."""
import glob, os, re

R_FILES = ['src/main/java/com/renveno/meghavani/R.java', 'src/main/java/androidx/recyclerview/R.java']
# aapt1 dies with "First type is not attr!" unless every type present gets a slot: one pin each
FREE_SLOTS = {'animator': ('fragment_close_enter', 0x02), 'array': ('exo_controls_playback_speeds', 0x03),
              'bool': ('abc_action_bar_embed_tabs', 0x05), 'font': ('roboto_medium_numbers', 0x09),
              'integer': ('abc_config_activityDefaultDur', 0x0b), 'interpolator': ('fast_out_slow_in', 0x0c),
              'anim': ('abc_fade_in', 0x0e)}

def defined():
    """(type, name) of every resource src/main/res defines, ids included."""
    out = set()
    for f in glob.glob('src/main/res/*/*.xml') + glob.glob('src/main/res/*/*.png'):
        folder, base = f.split('/')[-2].split('-')[0], os.path.basename(f).split('.')[0]
        text = open(f, encoding='utf-8').read() if f.endswith('.xml') else ''
        if folder == 'values':
            for tag, name in re.findall(r'<(string|plurals|color|dimen|style)\s[^>]*?name="([^"]+)"', text):
                out.add((tag, name.replace('.', '_')))
        else:
            out.add((folder, base))
        out.update(('id', n) for n in re.findall(r'@\+id/([A-Za-z0-9_]+)', text))
    return out

def main():
    have = defined()
    pins, ids = [], set()
    for rf in R_FILES:
        lib = 'recyclerview' in rf
        t = None
        for line in open(rf, encoding='utf-8'):
            m = re.search(r'class (\w+) \{', line)
            if m: t = m.group(1)
            m = re.search(r'int (\w+) = (\d+);', line)
            if not m: continue
            name, rid = m.group(1), int(m.group(2))
            if t != 'styleable' and (lib or t == 'id' or (t, name) in have):
                pins.append((t, name.replace('_', '.') if t == 'style' else name, rid))
                if t == 'id': ids.add(name)
    for t, (name, slot) in FREE_SLOTS.items():
        pins.append((t, name, 0x7f000000 | slot << 16))
    os.makedirs('target/pins/values', exist_ok=True)
    with open('target/pins/values/public.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines('  <public type="%s" name="%s" id="0x%08x"/>\n' % p for p in pins)
        f.write('</resources>\n')
    with open('target/pins/values/ids.xml', 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines('  <item type="id" name="%s"/>\n' % n for n in sorted(ids))
        f.write('</resources>\n')

main()
