"""Stand-in for the music services that MelsaVel searches and imports from (see README), served by
stubs/server.py. Every reply is computed from stubs/data.json: a search filters its rows by the
query, a lookup finds by id, a playlist lists its songs, the speller suggests from the words that
it knows. Audio is made here: a mono PCM WAV tone per track, as long as the track (a FLAC one for the
Commons file, made with sox at start), and each cover is a solid PNG in its artist's colour.

  api.audius.co       Audius: /v1/tracks/search, /v1/search/full, /v1/users/search,
                      /v1/users/ID/tracks, /v1/resolve, /v1/playlists/ID/tracks, /v1/tracks/ID,
                      /v1/tracks/ID/stream, /v1/tracks/ID/download
  api.deezer.com      Deezer: /search/track, /track|playlist|album/ID, /playlist|album/ID/tracks
  link.deezer.com     Deezer share links /s/X: 302 to the link that they stand for
  itunes.apple.com    Apple: /search, /lookup
  speller.yandex.net  the speller: /services/spellservice.json/checkText
  api.openverse.org   Openverse: /v1/audio/ (Jamendo rows), /v1/audio/ID/thumb/
  *.storage.jamendo.com, upload.wikimedia.org, audio.com   the streams of those rows
  commons.wikimedia.org  Wikimedia Commons: /w/api.php file search
  catalog.example     the MelsaVel server's audio.com search: /api/audiocom/search
  open.spotify.com    Spotify's embed pages /embed/track|playlist/KEY (404 for unknown keys)
  spotify.link        Spotify share links /X: 302 to open.spotify.com
  lrclib.net          LRCLIB: /api/search, /api/get (404 when nothing matches)
  any host /covers/NAME.png   cover art"""
import functools, io, json, math, os, re, struct, subprocess, tempfile, unicodedata, urllib.parse, wave, zlib

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
ARTISTS = {artist["id"]: artist for artist in DATA["artists"]}


def reply(status, value, kind="application/json"):
    return status, {"Content-Type": kind}, (value if isinstance(value, bytes) else json.dumps(value).encode())


def norm(text):
    text = unicodedata.normalize("NFKD", str(text).casefold().replace("ё", "е"))
    return " ".join(re.sub(r"[^\w]+", " ", "".join(c for c in text if not unicodedata.combining(c))).split())


def found(query, *fields):
    """True when every word of the query stands in the fields."""
    text = norm(" ".join(fields))
    return all(word in text for word in norm(query).split())


@functools.lru_cache(maxsize=4)
def tone(frequency, seconds, rate=8000):
    out = io.BytesIO()
    with wave.open(out, "wb") as audio:
        audio.setnchannels(1)
        audio.setsampwidth(2)
        audio.setframerate(rate)
        # A whole number of hertz fills each second with whole waves, so one second repeats.
        audio.writeframes(b"".join(struct.pack("<h", int(9000 * math.sin(2 * math.pi * frequency * i / rate)))
                                   for i in range(rate)) * seconds)
    return out.getvalue()


def png(color):
    rgb = bytes.fromhex(color)
    raw = b"".join(b"\0" + rgb * 16 for _ in range(16))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def artist(song):
    return ARTISTS.get(song["artist"], {"name": song["artist"], "handle": "", "verified": False, "color": "777777"})


SERIES = DATA["series"]
SONGS = DATA["songs"] + [dict(audius="StL%02d" % n, title="%s %d" % (SERIES["title"], n), artist=SERIES["artist"],
                              album=SERIES["title"], duration=SERIES["duration"], plays=1000 - n, download=False,
                              tone=SERIES["tone"] + 4 * n) for n in range(1, SERIES["count"] + 1)]
BY_TITLE = {song["title"]: song for song in SONGS}
WORDS = set(DATA["words"]) | {word for song in SONGS for word in norm(song["title"] + " " + artist(song)["name"]).split()
                              if re.search("[а-я]", word)}


def flac(row):
    """A FLAC of the row's tone; sox writes a file, not a pipe, so that STREAMINFO carries the length."""
    with tempfile.NamedTemporaryFile(suffix=".flac") as out:
        subprocess.run(["sox", "-n", out.name, "synth", str(row["duration"]), "sine", str(row["tone"])], check=True)
        return out.read()


FLAC = {row["file"]: flac(row) for row in DATA["commons"]}


def audius_track(song):
    user = artist(song)
    return {"id": song["audius"], "title": song["title"], "duration": song["duration"],
            "permalink": "/%s/%s" % (user["handle"], song["audius"].lower()),
            "user": {"id": song["artist"], "name": user["name"], "handle": user["handle"], "is_verified": user["verified"]},
            "artwork": {"150x150": "https://audius.co/covers/%s.png" % song["artist"]},
            "is_streamable": True, "access": {"stream": True, "download": song["download"]},
            "is_downloadable": song["download"], "is_download_gated": False, "play_count": song["plays"],
            "cover_original_artist": None, "cover_original_song_title": None, "remix_of": {"tracks": []}}


def audius_search(query):
    return [audius_track(s) for s in SONGS if s.get("audius") and found(query, s["title"], artist(s)["name"])]


def sound(headers, data, kind="audio/wav"):
    """The audio, or the byte range that a player asks for."""
    match = re.fullmatch(r"bytes=(\d+)-(\d*)", headers.get("Range") or "")
    if not match:
        return 200, {"Content-Type": kind, "Accept-Ranges": "bytes"}, data
    start, end = int(match[1]), min(int(match[2] or len(data) - 1), len(data) - 1)
    return 206, {"Content-Type": kind, "Content-Range": "bytes %d-%d/%d" % (start, end, len(data))}, data[start:end + 1]


def audius(path, query, headers):
    if path == "/v1/tracks/search":
        offset, limit = int(query.get("offset", "0")), int(query.get("limit", "10"))
        return reply(200, {"data": audius_search(query.get("query", ""))[offset:offset + limit]})
    if path == "/v1/search/full":
        return reply(200, {"data": {"tracks": audius_search(query.get("query", ""))[:int(query.get("limit", "10"))]}})
    if path == "/v1/users/search":
        return reply(200, {"data": [{"id": key, "name": user["name"], "handle": user["handle"], "is_verified": user["verified"]}
                                    for key, user in ARTISTS.items() if found(query.get("query", ""), user["name"], user["handle"])]})
    if path == "/v1/resolve":
        target = urllib.parse.urlsplit(query.get("url", "")).path
        for playlist in DATA["playlists"]["audius"]:
            if playlist["path"] == target:
                return reply(200, {"data": [{"id": playlist["id"], "playlist_name": playlist["name"],
                                             "track_count": len(playlist["songs"])}]})
        tracks = [audius_track(s) for s in SONGS if s.get("audius")]
        return next((reply(200, {"data": t}) for t in tracks if t["permalink"] == target), reply(404, {"data": None}))
    parts = path.split("/")
    if path.startswith("/v1/users/") and parts[4:] == ["tracks"]:
        return reply(200, {"data": [audius_track(s) for s in SONGS if s.get("audius") and s["artist"] == parts[3]]})
    if path.startswith("/v1/playlists/") and parts[4:] == ["tracks"]:
        playlist = next((p for p in DATA["playlists"]["audius"] if p["id"] == parts[3]), None)
        return reply(200, {"data": [audius_track(BY_TITLE[t]) for t in playlist["songs"]]}) if playlist else reply(404, {"data": None})
    song = next((s for s in SONGS if path.startswith("/v1/tracks/") and s.get("audius") == parts[3]), None)
    if song is None:
        return reply(404, {"data": None})
    if len(parts) == 4:
        return reply(200, {"data": audius_track(song)})
    if parts[4:] == ["stream"] or parts[4:] == ["download"] and song["download"]:
        return sound(headers, tone(song["tone"], song["duration"]))
    return reply(403, {"error": "not downloadable"})


def deezer_track(song):
    return {"id": song["deezer"], "title": song["title"], "duration": song["duration"], "rank": song.get("plays", 100) * 100,
            "artist": {"name": artist(song)["name"]}, "album": {"title": song["album"]}}


def deezer(path, query):
    if path == "/search/track":
        rows = [deezer_track(s) for s in SONGS if s.get("deezer") and found(query["q"], s["title"], artist(s)["name"])]
        return reply(200, {"data": rows[:int(query.get("limit", "25"))], "total": len(rows)})
    match = re.fullmatch(r"/(track|playlist|album)/(\d+)(/tracks)?", path)
    song = next((s for s in SONGS if match and match[1] == "track" and s.get("deezer") == int(match[2])), None)
    if song and not match[3]:
        return reply(200, deezer_track(song))
    release = next((p for p in DATA["playlists"]["deezer"] if match and (p["kind"], p["id"]) == (match[1], int(match[2]))), None)
    if release is None:
        return reply(200, {"error": {"type": "DataException", "message": "no data", "code": 800}})
    songs = [deezer_track(BY_TITLE[title]) for title in release["songs"]]
    if not match[3]:
        return reply(200, {"id": release["id"], "title": release["title"], "nb_tracks": len(songs)})
    index, limit = int(query.get("index", "0")), int(query.get("limit", "25"))
    page = {"data": songs[index:index + limit], "total": len(songs)}
    if index + limit < len(songs):
        page["next"] = "https://api.deezer.com%s?limit=%d&index=%d" % (path, limit, index + limit)
    return reply(200, page)


def apple_album(song):
    return next((a for a in DATA["playlists"]["apple"] if song["title"] in a["songs"]), {"id": 0, "title": song["album"]})


def apple_song(song, country):
    album = apple_album(song)
    return {"wrapperType": "track", "kind": "song", "trackId": song["apple"], "collectionId": album["id"],
            "trackName": song["title"], "artistName": artist(song)["name"], "collectionName": song["album"],
            "trackTimeMillis": song["duration"] * 1000,
            "trackViewUrl": "https://music.apple.com/%s/album/%s/%d?i=%d" % (country.lower(), "release", album["id"], song["apple"])}


def apple(path, query):
    country = query.get("country", "US")
    if path == "/search":
        rows = [apple_song(s, country) for s in SONGS if s.get("apple") and found(query["term"], s["title"], artist(s)["name"])]
        return reply(200, {"resultCount": len(rows), "results": rows[:int(query.get("limit", "50"))]})
    if path == "/lookup":
        key = int(query["id"])
        rows = [apple_song(s, country) for s in SONGS if s.get("apple") == key]
        for album in DATA["playlists"]["apple"]:
            if album["id"] == key:
                rows = [{"wrapperType": "collection", "collectionId": key, "collectionName": album["title"],
                         "trackCount": len(album["songs"])}]
                if "entity" in query:
                    rows += [apple_song(BY_TITLE[t], country) for t in album["songs"]]
        return reply(200, {"resultCount": len(rows), "results": rows})
    return reply(404, {"errorMessage": "Invalid request"})


def distance(left, right):
    row = list(range(len(right) + 1))
    for i, a in enumerate(left, 1):
        previous, row[0] = row[0], i
        for j, b in enumerate(right, 1):
            previous, row[j] = row[j], min(row[j] + 1, row[j - 1] + 1, previous + (a != b))
    return row[-1]


def speller(query):
    text, issues = query.get("text", ""), []
    for word in re.finditer(r"[а-яА-ЯёЁ]+", text):
        plain = word[0].lower()
        if plain in WORDS:
            continue
        near = sorted((distance(plain, known), known) for known in WORDS)
        if near and near[0][0] <= 2:
            issues.append({"code": 1, "pos": word.start(), "row": 0, "col": word.start(), "len": len(word[0]),
                           "word": word[0], "s": [near[0][1]]})
    return reply(200, issues)


def openverse_row(row):
    return {"id": row["id"], "title": row["title"], "creator": row["creator"], "category": "music", "source": "jamendo",
            "license": row["license"], "license_version": "4.0",
            "license_url": "https://creativecommons.org/licenses/%s/4.0/" % row["license"],
            "foreign_landing_url": "https://www.jamendo.com/track/%d" % row["jamendo"],
            "url": "https://prod-1.storage.jamendo.com/?trackid=%d&format=mp32" % row["jamendo"],
            "thumbnail": "https://api.openverse.org/v1/audio/%s/thumb/" % row["id"], "duration": row["duration"]}


def openverse(path, query):
    if path.endswith("/thumb/"):
        return reply(200, png("8a6d3b"), "image/png")
    rows = [openverse_row(r) for r in DATA["openverse"]
            if "jamendo" in query.get("source", "").split(",") and found(query.get("q", ""), r["title"], r["creator"])
            and found(query.get("title", ""), r["title"]) and found(query.get("creator", ""), r["creator"])]
    size, page = int(query.get("page_size", "") or 20), int(query.get("page", "") or 1)
    return reply(200, {"result_count": len(rows), "page_count": max(1, math.ceil(len(rows) / size)), "page": page,
                       "results": rows[(page - 1) * size:page * size]})


def commons(query):
    wanted = re.search(r'intitle:"([^"]*)"', query.get("gsrsearch", ""))
    pages = []
    for row in DATA["commons"]:
        if wanted and found(wanted[1], row["file"]):
            name = row["file"].replace(" ", "_")
            pages.append({"ns": 6, "title": "File:" + row["file"], "imageinfo": [{
                "url": "https://upload.wikimedia.org/wikipedia/commons/1/1a/" + urllib.parse.quote(name),
                "descriptionurl": "https://commons.wikimedia.org/wiki/File:" + urllib.parse.quote(name),
                "metadata": [{"name": "length", "value": row["duration"]}],
                "extmetadata": {"Artist": {"value": row["artist"]}, "LicenseUrl": {"value": row["license"]}}}]})
    return reply(200, {"batchcomplete": True, "query": {"pages": pages}} if pages else {"batchcomplete": True})


def audiocom(query):
    return reply(200, [{"type": "audio", "model": {
        "is_listed": True, "category": "music", "title": r["title"], "author_name": r["author"], "username": r["user"],
        "image": "https://audio.com/covers/%s.png" % r["id"],
        "play": {"url": "https://audio.com/audio/stream/%s" % r["id"], "duration": r["duration"]}}}
        for r in DATA["audiocom"] if found(query.get("query", ""), r["title"], r["author"])])


def spotify(kind, key):
    entity = None
    for playlist in DATA["playlists"]["spotify"]:
        if (kind, key) == ("playlist", playlist["key"]):
            songs = [BY_TITLE[t] for t in playlist["songs"]]
            entity = {"uri": "spotify:playlist:" + key, "title": playlist["title"], "totalTracks": len(songs),
                      "trackList": [{"uri": "spotify:track:" + s["spotify"], "title": s["title"],
                                     "subtitle": artist(s)["name"], "duration": s["duration"] * 1000} for s in songs]}
    for song in SONGS:
        if (kind, key) == ("track", song.get("spotify")):
            entity = {"uri": "spotify:track:" + key, "title": song["title"], "artists": [{"name": artist(song)["name"]}],
                      "duration": song["duration"] * 1000}
    if entity is None:
        return reply(404, b"<html><body>Page not found</body></html>", "text/html")
    state = json.dumps({"props": {"pageProps": {"state": {"data": {"entity": entity}}}}}, ensure_ascii=False)
    return reply(200, ('<html><head><title>%s</title></head><body><div id="__next"></div>'
                       '<script id="__NEXT_DATA__" type="application/json">%s</script></body></html>'
                       % (entity["title"], state)).encode(), "text/html; charset=utf-8")


def lrclib_row(record):
    song = BY_TITLE[record["title"]]
    synced = record.get("synced")
    plain = record.get("plain") or (re.sub(r"^\[[^]]*\]\s*", "", synced, flags=re.M) if synced else None)
    return {"id": SONGS.index(song) + 1, "trackName": song["title"], "artistName": artist(song)["name"],
            "albumName": song["album"], "duration": song["duration"], "instrumental": bool(record.get("instrumental")),
            "plainLyrics": plain, "syncedLyrics": synced}


def lrclib(path, query):
    rows = [lrclib_row(r) for r in DATA["lyrics"]]
    if path == "/api/search":
        return reply(200, [r for r in rows if found(query.get("q", ""), r["trackName"], r["artistName"])
                           and found(query.get("track_name", ""), r["trackName"]) and found(query.get("artist_name", ""), r["artistName"])])
    if path == "/api/get":
        for r in rows:
            if (norm(r["trackName"]), norm(r["artistName"])) == (norm(query.get("track_name", "")), norm(query.get("artist_name", ""))) \
                    and abs(r["duration"] - float(query.get("duration", "") or 0)) <= 2 \
                    and (not query.get("album_name", "") or norm(query.get("album_name", "")) == norm(r["albumName"])):
                return reply(200, r)
    return reply(404, {"code": 404, "name": "TrackNotFound", "message": "Failed to find specified track"})


def handle(host, method, path, query, headers):
    if path.startswith("/covers/"):
        key = path[len("/covers/"):-len(".png")]
        return reply(200, png(ARTISTS[key]["color"] if key in ARTISTS else "5a5a8c"), "image/png")
    redirect = DATA["short_links"].get(host + path)
    if redirect:
        return 302, {"Location": redirect}, b""
    if host == "api.audius.co":
        return audius(path, query, headers)
    if host == "api.deezer.com":
        return deezer(path, query)
    if host == "itunes.apple.com":
        return apple(path, query)
    if host == "speller.yandex.net" and path == "/services/spellservice.json/checkText":
        return speller(query)
    if host == "api.openverse.org" and path.startswith("/v1/audio/"):
        return openverse(path, query)
    if host.endswith(".storage.jamendo.com"):
        row = next((r for r in DATA["openverse"] if query.get("trackid") == str(r["jamendo"])), None)
        return sound(headers, tone(row["tone"], row["duration"] // 1000)) if row else reply(404, {})
    if host == "commons.wikimedia.org" and path == "/w/api.php":
        return commons(query)
    if host == "upload.wikimedia.org":
        name = urllib.parse.unquote(path.rsplit("/", 1)[-1]).replace("_", " ")
        return sound(headers, FLAC[name], "audio/flac") if name in FLAC else reply(404, {})
    if host == "catalog.example" and path == "/api/audiocom/search":
        return audiocom(query)
    if host == "audio.com" and path.startswith("/audio/stream/"):
        row = next((r for r in DATA["audiocom"] if r["id"] == path.rsplit("/", 1)[-1]), None)
        return sound(headers, tone(row["tone"], row["duration"] // 1000)) if row else reply(404, {})
    match = re.fullmatch(r"/embed/(track|playlist)/([A-Za-z0-9]+)", path)
    if host == "open.spotify.com" and match:
        return spotify(match[1], match[2])
    if host == "lrclib.net":
        return lrclib(path, query)
    return reply(404, {"error": "not_found"})
