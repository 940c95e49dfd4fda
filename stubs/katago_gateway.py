#!/usr/bin/env python3
"""Stand-in for the KataGo HTTP gateway (not KataGo): a plain local server for trying the
program and for its tests.

    python3 stubs/katago_gateway.py 8765     # listens on 127.0.0.1:8765

POST /genmove  {"size","komi","handicap","color","visits","moves":["B D4",...]} -> {"move": "E5"}
    Picks, from the moves it is given, a point never played that has a never-played neighbour
    (so the move always has a liberty and is never a ko retake), nearest to the last move;
    "pass" when no such point is left.
POST /analyze  {"size","komi","visits","moves"} -> {"turns": [...]}
    One entry per move. The numbers are this stand-in's, not KataGo's: "best" is the move that
    /genmove would have chosen in that position, and lossPoints grows with the distance between
    the move played and that best move.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ"


def parse(coord, size):
    """GTP coordinate ("D4") -> (x, y) with y counted from the top, or None for pass/bad input."""
    coord = coord.upper()
    if len(coord) < 2 or coord[0] not in LETTERS or not coord[1:].isdigit():
        return None
    x, y = LETTERS.index(coord[0]), size - int(coord[1:])
    return (x, y) if 0 <= x < size and 0 <= y < size else None


def gtp(p, size):
    return f"{LETTERS[p[0]]}{size - p[1]}"


def choose(size, moves):
    played = [p for p in (parse(m.split()[-1], size) for m in moves) if p]
    seen = set(played)
    last = played[-1] if played else (size // 2, size // 2)

    def free_neighbour(p):
        x, y = p
        return any((nx, ny) not in seen for nx, ny in ((x - 1, y), (x + 1, y), (x, y - 1), (x, y + 1))
                   if 0 <= nx < size and 0 <= ny < size)

    cands = [(x, y) for y in range(size) for x in range(size) if (x, y) not in seen and free_neighbour((x, y))]
    if not cands:
        return None
    return min(cands, key=lambda p: (abs(p[0] - last[0]) + abs(p[1] - last[1]), p[1], p[0]))


def analyze(size, moves):
    turns = []
    for i, token in enumerate(moves):
        color, played = token.split()[0], token.split()[-1]
        best_p = choose(size, moves[:i])
        best = gtp(best_p, size) if best_p else "pass"
        played_p = parse(played, size)
        if played_p and best_p:
            loss = 1.5 * (abs(played_p[0] - best_p[0]) + abs(played_p[1] - best_p[1]))
        else:
            loss = 0.0 if (played_p is None) == (best_p is None) else float(size)
        turns.append({"turn": i + 1, "color": color, "played": played.upper(), "best": best.upper(),
                      "playedScore": -loss, "bestScore": 0.0, "lossPoints": loss})
    return turns


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            size, moves = int(req["size"]), list(req["moves"])
            if self.path.rstrip("/").endswith("/genmove"):
                p = choose(size, moves)
                body = {"move": gtp(p, size) if p else "pass"}
            elif self.path.rstrip("/").endswith("/analyze"):
                body = {"turns": analyze(size, moves)}
            else:
                self.send_error(404)
                return
        except (ValueError, KeyError, TypeError):
            self.send_error(400)
            return
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
