#!/usr/bin/env python3
"""Stand-in for the posts server, which can't be had here.

Answers GET /api/posts?category=ID&page=N on localhost:8765 (AppConfig.URL_POSTS) with
{"status": "ok", "count": n, "data": [posts]}: ten posts a page, newest id first, only the posts
of category ID (0: all). The posts come from posts.json beside this file, or from the file named
on the command line, read again for every request.

    python3 stubs/posts_server.py [posts.json]
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

PORT = 8765
POSTS = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "posts.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/posts":
            return self.send_error(404)
        query = parse_qs(url.query)
        category = int(query.get("category", ["0"])[0])
        page = int(query.get("page", ["1"])[0])
        with open(POSTS) as f:
            posts = [p for p in json.load(f) if category == 0 or category in [c["id"] for c in p["categories"]]]
        posts.sort(key=lambda p: p["id"], reverse=True)
        data = posts[(page - 1) * 10:page * 10] if page > 0 else []
        body = json.dumps({"status": "ok", "count": len(data), "data": data}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("localhost", PORT), Handler).serve_forever()
