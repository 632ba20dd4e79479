"""Stand-in for the MelsaVel recognition server and the OpenAI speech service behind it (see
README). Served by stubs/server.py under https://catalog.example/api/recognition/.

  POST devices                     -> 201 {"token": "..."}: registers a device
  POST transcripts?language=CODE   -> 200 {"text": "[mm:ss.xx] words\\n..."}: the upload's transcript
       (Authorization: Bearer TOKEN, X-Audio-Format: the file's extension, body: the audio file)

Refusals are {"error": CODE}: device (403, unknown token; not 401, whose body the JVM's
HttpURLConnection drops for a streamed upload, where Android's reads it), quota (429, more than
LIMIT uploads of one device), busy (503, another transcription is running), no_voice (422, no
words heard) and format (415, audio that sox cannot read). The transcription is real: sox converts the upload to
16 kHz mono (without dither, so a file is always heard alike) and Debian's pocketsphinx (US English
model) transcribes it, one timed line per utterance. Other languages are heard with the same model."""
import json, os, secrets, subprocess, tempfile, threading
from catalog import reply

LIMIT = 5
MODEL = "/usr/share/pocketsphinx/model/en-us"
devices = {}
working = threading.Lock()


def handle(method, path, query, headers, body):
    if method == "POST" and path == "/api/recognition/devices":
        token = secrets.token_hex(16)
        devices[token] = 0
        return reply(201, {"token": token})
    if method != "POST" or path != "/api/recognition/transcripts":
        return reply(404, {"error": "not_found"})
    token = (headers.get("Authorization") or "").removeprefix("Bearer ")
    if token not in devices:
        return reply(403, {"error": "device"})
    if devices[token] >= LIMIT:
        return reply(429, {"error": "quota"})
    if not working.acquire(blocking=False):
        return reply(503, {"error": "busy"})
    try:
        devices[token] += 1
        text = transcribe(body, headers.get("X-Audio-Format") or "wav")
    finally:
        working.release()
    if text is None:
        return reply(415, {"error": "format"})
    if not text:
        return reply(422, {"error": "no_voice"})
    return reply(200, {"text": text})


def transcribe(audio, kind):
    """The upload as LRC rows, "" when nothing was heard, None when sox cannot read it."""
    kind = kind if kind.isalnum() else "wav"
    with tempfile.TemporaryDirectory() as folder:
        source, speech = os.path.join(folder, "upload." + kind), os.path.join(folder, "speech.wav")
        with open(source, "wb") as file:
            file.write(audio)
        if subprocess.run(["sox", "-D", source, "-r", "16000", "-c", "1", "-b", "16", speech],
                          capture_output=True).returncode != 0:
            return None
        heard = subprocess.run(["pocketsphinx_continuous", "-infile", speech, "-time", "yes",
                                "-hmm", MODEL + "/en-us", "-lm", MODEL + "/en-us.lm.bin",
                                "-dict", MODEL + "/cmudict-en-us.dict"],
                               capture_output=True, text=True).stdout
    rows, words, start = [], [], 0.0
    for line in heard.splitlines():
        parts = line.split()
        if len(parts) != 4:
            continue
        word, begin = parts[0], float(parts[1])
        if word == "<s>":
            words, start = [], begin
        elif word == "</s>":
            if words:
                rows.append("[%02d:%05.2f] %s" % (start // 60, start % 60, " ".join(words)))
            words = []
        elif not word.startswith("<") and not word.startswith("["):
            words.append(word.split("(")[0])
    return "\n".join(rows)
