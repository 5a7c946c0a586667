#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the committed R.java.

Each resource of the committed R.java that src/main/res (or the build's target/generated-res) defines is pinned
to its number there, so numeric ids keep their values. aapt v1 insists that attr is type 0x01, so attr (0x7f04
in R.java) and anim (0x7f01) swap type bytes; every other type keeps its numbers. The pinned ids (those the
code uses or the layouts declare) are declared in ids.xml too, as aapt v1 wants for public ids. Run it after adding resources: python3 scripts/pin-resources.py
"""
import os, re, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
R_JAVA = os.path.join(ROOT, "src/main/java/br/com/lordetia/esmeralda/R.java")
RES_DIRS = [os.path.join(ROOT, "src/main/res"), os.path.join(ROOT, "target/generated-res")]
VALUES = os.path.join(ROOT, "src/main/res/values")
SWAP = {0x01: 0x04, 0x04: 0x01}


def committed_r():
    table, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            table.setdefault(kind, {})[m.group(1)] = int(m.group(2))
    return table


def defined():
    found = {}
    add = lambda kind, name: found.setdefault(kind, set()).add(name.replace(".", "_"))
    for res in RES_DIRS:
        if not os.path.isdir(res):
            continue
        for folder in os.listdir(res):
            kind = folder.split("-")[0]
            for f in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, f)
                if f in ("public.xml", "ids.xml") and kind == "values":
                    continue
                text = open(path, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
                if kind != "values":
                    add(kind, f.split(".")[0])
                for name in re.findall(r'@\+id/(\w+)', text):
                    add("id", name)
                if kind == "values":
                    for tag, name in re.findall(r'<(string|color|dimen|style|plurals|attr|integer|bool)\s[^>]*?name="([^"]+)"', text):
                        add(tag, name)
                    for name in re.findall(r'<(?:string-|integer-)?array\s[^>]*?name="([^"]+)"', text):
                        add("array", name)
                    for kind2, name in re.findall(r'<item\s[^>]*?type="(\w+)"\s[^>]*?name="([^"]+)"', text):
                        add(kind2, name)
                    for name, kind2 in re.findall(r'<item\s[^>]*?name="([^"]+)"\s[^>]*?type="(\w+)"', text):
                        add(kind2, name)
    return found


def used_ids():
    used = set()
    for base in ("src/main/java", "stubs/android"):
        for dirpath, _, files in os.walk(os.path.join(ROOT, base)):
            for f in files:
                if f.endswith(".java") and f != "R.java":
                    used.update(re.findall(r"\bR\.id\.(\w+)", open(os.path.join(dirpath, f), encoding="utf-8").read()))
    return used


def main():
    table, have = committed_r(), defined()
    # aapt v1 counts an id as defined for public.xml only when a values file declares it
    missing_ids = sorted(n for n in used_ids() | have.get("id", set()) if n in table.get("id", {}))
    publics = []
    for kind in sorted(table):
        names = have.get(kind, set()) | (set(missing_ids) if kind == "id" else set())
        for name, value in sorted(table[kind].items(), key=lambda kv: kv[1]):
            if name in names:
                t = (value >> 16) & 0xff
                value = (value & 0xff00ffff) | (SWAP.get(t, t) << 16)
                real = name
                if kind == "style":
                    real = next((n for n in styles_real() if n.replace(".", "_") == name), name)
                publics.append(f'    <public type="{kind}" name="{real}" id="0x{value:08x}" />')
    with open(os.path.join(VALUES, "public.xml"), "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- scripts/pin-resources.py: the numbers of the '
                  'committed R.java (attr and anim swap type bytes for aapt v1) -->\n<resources>\n')
        out.write("\n".join(publics) + "\n</resources>\n")
    with open(os.path.join(VALUES, "ids.xml"), "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- the pinned ids (scripts/pin-resources.py) -->\n<resources>\n')
        out.write("".join(f'    <item type="id" name="{n}" />\n' for n in missing_ids) + "</resources>\n")
    print(f"{len(publics)} pinned, {len(missing_ids)} of them ids")


_styles = None


def styles_real():
    global _styles
    if _styles is None:
        _styles = set()
        for res in RES_DIRS:
            for folder in (os.listdir(res) if os.path.isdir(res) else []):
                if folder.startswith("values"):
                    for f in os.listdir(os.path.join(res, folder)):
                        text = open(os.path.join(res, folder, f), encoding="utf-8").read()
                        _styles.update(re.findall(r'<style\s[^>]*?name="([^"]+)"', text))
    return _styles


if __name__ == "__main__":
    sys.exit(main())
