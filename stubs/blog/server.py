#!/usr/bin/env python3
"""Stand-in for the blog's WordPress REST API, which can't be reached from here.

Serves GET /wp-json/wp/v2/posts from posts.json beside this file, with WordPress's parameters
(page, per_page, orderby=date, order, categories, include, search, offset, _embed, _envelope),
and one plain placeholder image for every post. Listens on 127.0.0.1 at the port given as the
first argument (0 or none: a free one) and prints "port N" once it is ready.
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "posts.json")) as f:
    POSTS = json.load(f)
with open(os.path.join(HERE, "image.png"), "rb") as f:
    IMAGE = f.read()


def ids(value):
    return [int(i) for i in value.split(",") if i.strip()]


def wordpress_post(post, site, embed):
    result = {
        "id": post["id"],
        "date_gmt": post["date_gmt"],
        "link": "%s/?p=%d" % (site, post["id"]),
        "title": {"rendered": post["title"]},
        "categories": post["categories"],
        "credits_to": post["credits_to"],
        "author_url": post["author_url"],
        "snapcode_url": post["snapcode_url"],
        "instagram_url": post["instagram_url"],
        "facebook_url": post["facebook_url"],
    }
    if embed:
        result["_embedded"] = {
            "author": [{"name": post["author"]}],
            "wp:featuredmedia": [{"source_url": "%s/images/%d.png" % (site, post["id"])}],
        }
    return result


def query_posts(params, site):
    """Returns (status, body, total, total pages) as WordPress does for these parameters."""
    arg = lambda name, default=None: params.get(name, [default])[0]
    try:
        page = int(arg("page", "1"))
        per_page = int(arg("per_page", "10"))
        offset = arg("offset")
        posts = POSTS
        if arg("categories"):
            wanted = set(ids(arg("categories")))
            posts = [p for p in posts if wanted & set(p["categories"])]
        if arg("include"):
            wanted = set(ids(arg("include")))
            posts = [p for p in posts if p["id"] in wanted]
    except ValueError:
        return 400, {"code": "rest_invalid_param", "message": "Invalid parameter(s)", "data": {"status": 400}}, 0, 0
    if arg("search"):
        posts = [p for p in posts if arg("search").lower() in p["title"].lower()]
    if arg("orderby", "date") == "date":
        posts = sorted(posts, key=lambda p: p["date_gmt"], reverse=arg("order", "desc") == "desc")
    total = len(posts)
    pages = math.ceil(total / per_page) if per_page > 0 else 0
    if page > max(pages, 1):
        return 400, {"code": "rest_post_invalid_page_number",
                     "message": "The page number requested is larger than the number of pages available.",
                     "data": {"status": 400}}, total, pages
    start = int(offset) if offset is not None else (page - 1) * per_page
    embed = "_embed" in params and arg("_embed") not in ("0", "false")
    return 200, [wordpress_post(p, site, embed) for p in posts[start:start + per_page]], total, pages


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith("/images/"):
            return self.send(200, IMAGE, "image/png")
        if url.path.rstrip("/") != "/wp-json/wp/v2/posts":
            body = {"code": "rest_no_route", "message": "No route was found", "data": {"status": 404}}
            return self.send(404, json.dumps(body).encode(), "application/json")
        params = parse_qs(url.query)
        status, body, total, pages = query_posts(params, "http://" + self.headers["Host"])
        headers = {"X-WP-Total": total, "X-WP-TotalPages": pages}
        if "_envelope" in params:
            body = {"body": body, "status": status, "headers": headers}
            status, headers = 200, {}
        self.send(status, json.dumps(body).encode(), "application/json; charset=UTF-8", headers)

    def send(self, status, body, content_type, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in (headers or {}).items():
            self.send_header(name, str(value))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()
