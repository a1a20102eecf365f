#!/usr/bin/env python3
# 替身：远程规范（标准文件）API 的本地小实现，供 MainActivity.proxyRemote 转发使用。
# 只用 Python 标准库；数据来自同目录的 standards.json。
# 用法：python3 stubs/standards_api.py [端口，默认 8502]，监听 127.0.0.1
#   GET /api/standards/search?q=关键字  -> {"ok":true,"items":[...]}（编号或标题含关键字）
#   GET /api/standards/{id}             -> {"ok":true,"standard":{...}}，未知 id 为 404
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "standards.json"), encoding="utf-8") as f:
    STANDARDS = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        # 请求行按 latin-1 读入；未经百分号编码的 UTF-8 字节还原成文字
        url = urlsplit(self.path.encode("iso-8859-1").decode("utf-8", "replace"))
        path = unquote(url.path)
        if path == "/api/standards/search":
            q = parse_qs(url.query).get("q", [""])[0]
            items = [s for s in STANDARDS if q in s["code"] or q in s["title"]]
            return self.answer(200, {"ok": True, "items": items})
        if path.startswith("/api/standards/"):
            sid = path[len("/api/standards/"):]
            for s in STANDARDS:
                if s["id"] == sid:
                    return self.answer(200, {"ok": True, "standard": s})
            return self.answer(404, {"ok": False, "msg": "标准不存在"})
        self.answer(404, {"ok": False, "msg": "Not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8502
    print("standards stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
