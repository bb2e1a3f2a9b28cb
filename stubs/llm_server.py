#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible LLM service, for trying the app by hand (no real model).

    python3 stubs/llm_server.py --port 8080 --key test-key --models stub-a,stub-b

GET  <any prefix>/models            lists the given models
POST <any prefix>/chat/completions  needs "Authorization: Bearer <key>" (401 otherwise) and answers
                                    one choice whose content names the model and echoes the last
                                    non-system message
Each request body is printed as one JSON line. Point the app's custom URL at http://127.0.0.1:PORT/v1/.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def make_handler(key, models):
    class Handler(BaseHTTPRequestHandler):
        def send_json(self, status, body):
            data = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def authorized(self):
            if self.headers.get("Authorization") == f"Bearer {key}":
                return True
            self.send_json(401, {"error": {"message": "invalid api key"}})
            return False

        def do_GET(self):
            if not self.path.rstrip("/").endswith("/models"):
                return self.send_json(404, {"error": {"message": "not found"}})
            if self.authorized():
                self.send_json(200, {"object": "list", "data": [
                    {"id": m, "object": "model", "owned_by": "stub"} for m in models]})

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
            print(body.replace("\n", " "), flush=True)
            if not self.path.rstrip("/").endswith("/chat/completions"):
                return self.send_json(404, {"error": {"message": "not found"}})
            if not self.authorized():
                return
            try:
                request = json.loads(body)
            except ValueError:
                return self.send_json(400, {"error": {"message": "body is not JSON"}})
            said = [m.get("content", "") for m in request.get("messages", []) if m.get("role") != "system"]
            content = f"[{request.get('model', '')}] {said[-1] if said else '你好'}"
            self.send_json(200, {"object": "chat.completion", "model": request.get("model", ""), "choices": [
                {"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}]})

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--key", default="test-key")
    parser.add_argument("--models", default="stub-model")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.key, args.models.split(",")))
    print(f"LLM stand-in on http://127.0.0.1:{args.port}/v1/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
