# Makes the mirror stand-in's sample: a small English-Kurdish dict.db, zipped, and the
# dictshortinfo.xml that announces its version and sizes. Run: python3 make_sample.py
import os, sqlite3, zipfile

here = os.path.join(os.path.dirname(os.path.abspath(__file__)), "sample")
db = os.path.join(here, "dict.db")
if os.path.exists(db):
	os.remove(db)
words = [
	("apple", "apple", "<descr>sêv</descr>", 1),
	("book", "book", "<descr>pirtûk</descr>", 1),
	("bread", "bread", "<descr>nan</descr>", 1),
	("house", "house", "<descr>mal, xanî</descr>", 1),
	("water", "water", "<descr>av</descr>", 1),
	("av", "av", "<descr>water</descr>", 2),
	("mal", "mal", "<descr>house, home</descr> <a href=\"javascript:Android.findword('house')\">house</a>", 2),
	("nan", "nan", "<descr>bread</descr>", 2),
	("pirtûk", "pirtûk", "<descr>book</descr>", 2),
	("sêv", "sêv", "<descr>apple</descr>", 2),
]
con = sqlite3.connect(db)
con.execute("CREATE TABLE dictionary (_id INTEGER PRIMARY KEY, word TEXT, caseword TEXT, descr TEXT, direction INTEGER)")
con.executemany("INSERT INTO dictionary (word, caseword, descr, direction) VALUES (?, ?, ?, ?)", words)
con.commit()
con.close()
archive = os.path.join(here, "dict.db.zip")
with zipfile.ZipFile(archive, "w", zipfile.ZIP_DEFLATED) as z:
	z.write(db, "dict.db")
size, zipsize = os.path.getsize(db), os.path.getsize(archive)
os.remove(db)
with open(os.path.join(here, "dictshortinfo.xml"), "w") as f:
	f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
		'\t<string name="dbversion">1</string>\n'
		'\t<string name="dictdbsize">%d</string>\n'
		'\t<string name="dictdbzipsize">%d</string>\n'
		'\t<string name="imagessize">0</string>\n'
		'\t<string name="mopubweight">1</string>\n'
		'\t<string name="mobfoxweight">1</string>\n'
		'\t<string name="mopubid320android">sample-mopub-320</string>\n'
		'\t<string name="mopubid728android">sample-mopub-728</string>\n'
		'\t<string name="mobfoxidandroid">sample-mobfox</string>\n'
		'</resources>\n' % (size, zipsize))
print(size, zipsize)
