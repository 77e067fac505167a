#!/usr/bin/env python3
"""Builds src/main/assets/source.zip (entry databases/resource.db) from stubs/server-data/fm-data.json.

Run from the repository root: python3 stubs/server-data/make_resource_db.py
Tables (read by com.zaltatro.fm.db.dao.CategoryDao / RadioDao):
  category(id INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER)
  radio(channel_key INTEGER PRIMARY KEY, channel_name TEXT, hz TEXT, image_url TEXT, category_id INTEGER)
The category table holds the provinces only: FmProvinceFragment puts 国家台 (id 3) and 网络台 (id 1)
in front of the list itself. The radio table holds every channel, those of ids 1 and 3 included.
"""
import json
import os
import sqlite3
import tempfile
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
DATA = os.path.join(ROOT, "stubs", "server-data", "fm-data.json")
OUT = os.path.join(ROOT, "src", "main", "assets", "source.zip")
IMAGE_URL = "http://127.0.0.1:18090/fm/image/%d/160x160"
FIXED_CATEGORIES = (1, 3)


def main():
    with open(DATA, encoding="utf-8") as f:
        data = json.load(f)
    with tempfile.TemporaryDirectory() as tmp:
        db_path = os.path.join(tmp, "resource.db")
        db = sqlite3.connect(db_path)
        db.execute("CREATE TABLE category (id INTEGER PRIMARY KEY, name TEXT, sort_order INTEGER)")
        db.execute("CREATE TABLE radio (channel_key INTEGER PRIMARY KEY, channel_name TEXT, hz TEXT, "
                   "image_url TEXT, category_id INTEGER)")
        for c in data["categories"]:
            if c["id"] in FIXED_CATEGORIES:
                continue
            db.execute("INSERT INTO category VALUES (?, ?, ?)", (c["id"], c["name"], c["sort_order"]))
        for ch in data["channels"]:
            key = int(ch["channel_key"])
            db.execute("INSERT INTO radio VALUES (?, ?, ?, ?, ?)",
                       (key, ch["channel_name"], str(ch["hz"]), IMAGE_URL % key, int(ch["category_id"])))
        db.commit()
        db.close()
        os.makedirs(os.path.dirname(OUT), exist_ok=True)
        with zipfile.ZipFile(OUT, "w", zipfile.ZIP_DEFLATED) as z:
            z.write(db_path, "databases/resource.db")
    print("wrote", OUT)


if __name__ == "__main__":
    main()
