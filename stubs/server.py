#!/usr/bin/env python3
"""Stand-in for the outside services the app calls (not part of the app; for tests and local runs).

One small HTTP server on 127.0.0.1:80 that answers, by the request's Host, the URLs the app's code
calls, built from the data files beside it:
  news.google.com      /news?ned=ED&topic=CODE&output=rss   topic feed (news.json)
                       /news?q=WORDS&ned=ED&output=rss      search feed: items whose headline or text
                                                            hold every word (case-insensitive)
                       /news/url?url=U                      redirect to the story's article page
  feeds.bbci.co.uk     /news/technology/rss.xml            plain RSS feed ("feeds" in news.json)
  where.yahooapis.com  /geocode?q=NAME|LAT,LON&gflags=R     place lookup (places.json)
  weather.yahooapis.com /forecastrss?w=WOEID&u=c|f          forecast RSS computed from the climate
                                                            data of places.json in the asked unit
  www.google.com       /gwt/x?u=URL&...                     page proxy: fetches URL (through
                                                            stubs/hosts) and returns it
  article hosts        story pages; image hosts (nt0.ggpht.com, news.bbcimg.co.uk, l.yimg.com):
                       the stand-in pictures stubs/news-*.png and stubs/weather-*.png
stubs/hosts maps all these names to 127.0.0.1 (the JVM takes it as -Djdk.net.hosts.file).

Usage: python3 stubs/server.py [COMMAND ...]
  serves in a background thread, runs COMMAND and exits with its exit code; with no command it
  serves until killed. If port 80 is already taken, a server is assumed to be running and only
  COMMAND is run.
"""
import datetime
import email.utils
import errno
import hashlib
import http.client
import json
import math
import os
import re
import subprocess
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
NEWS_IMAGE = 'http://nt0.ggpht.com/news/tbn/%s.png'
WEATHER_IMAGE = 'http://l.yimg.com/a/i/us/we/52/%s.png'
DEFAULT_EDITION = 'us'


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


def hosts():
    """Host name -> address, as in stubs/hosts."""
    table = {}
    with open(os.path.join(HERE, 'hosts'), encoding='utf-8') as f:
        for line in f:
            parts = line.split('#', 1)[0].split()
            for name in parts[1:]:
                table[name.lower()] = parts[0]
    return table


def rfc822(minutes_ago):
    """RFC 822 date of minutes_ago minutes before now, e.g. "Tue, 16 Dec 2025 16:37:00 +0000"."""
    when = datetime.datetime.now(datetime.timezone.utc) - datetime.timedelta(minutes=minutes_ago)
    return email.utils.format_datetime(when.replace(microsecond=0))


# ---------------------------------------------------------------- news

def stories():
    """Every story with its article URL, image URL and picture file: (edition, story) pairs."""
    data = load('news.json')
    for edition, items in data['editions'].items():
        for s in items:
            s = dict(s)
            s['article'] = 'http://%s/article/%s.html' % (data['sources'][s['source']], s['id'])
            s['image_url'] = NEWS_IMAGE % s['id']
            yield edition, s
    for feed_url, feed in data['feeds'].items():
        for s in feed['items']:
            s = dict(s)
            s['source'] = feed['title']
            s['article'] = feed['article'].format(id=s['id'])
            s['image_url'] = feed['image'].format(id=s['id'])
            yield feed_url, s


def rss(title, link, description, items, language):
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<rss version="2.0" xmlns:media="http://search.yahoo.com/mrss/" '
           'xmlns:content="http://purl.org/rss/1.0/modules/content/">',
           '<channel>', '<title>%s</title>' % escape(title), '<link>%s</link>' % escape(link),
           '<description>%s</description>' % escape(description), '<language>%s</language>' % language,
           '<lastBuildDate>%s</lastBuildDate>' % rfc822(0)]
    out += items
    out += ['</channel>', '</rss>']
    return '\n'.join(out)


def google_item(s, category):
    link = 'http://news.google.com/news/url?sa=t&fd=R&url=' + urllib.parse.quote(s['article'], safe='')
    description = ('<table border="0" cellpadding="2" cellspacing="7"><tr><td width="80" valign="top">'
                   '<a href="%s"><img src="%s" alt="" border="1" width="64" height="64" /></a></td>'
                   '<td valign="top"><b>%s</b><br /> <font size="-1">%s</font></td></tr></table>'
                   % (escape(link), s['image_url'], escape(s['headline']), escape(s['text'])))
    return ('<item>\n<title>%s - %s</title>\n<link>%s</link>\n<guid isPermaLink="false">%s</guid>\n'
            '<category>%s</category>\n<pubDate>%s</pubDate>\n<description>%s</description>\n</item>'
            % (escape(s['headline']), escape(s['source']), escape(link), s['id'], escape(category),
               rfc822(s['minutes']), escape(description)))


def news_feed(query):
    data = load('news.json')
    edition = query.get('ned', DEFAULT_EDITION)
    if edition not in data['editions']:
        edition = DEFAULT_EDITION
    found = [s for e, s in stories() if e == edition]
    names = data['topics'][edition]
    if 'q' in query:
        words = query['q'].casefold().split()
        found = [s for s in found if all(w in (s['headline'] + ' ' + s['text']).casefold() for w in words)]
        title = '"%s" - Google News' % query['q']
        category = query['q']
    else:
        topic = query.get('topic', 'h')
        found = [s for s in found if topic in s['topics']]
        category = names.get(topic, topic)
        title = '%s - Google News' % category
    found.sort(key=lambda s: s['minutes'])
    link = 'http://news.google.com/news?' + urllib.parse.urlencode(query)
    return rss(title, link, 'Google News', [google_item(s, category) for s in found], edition)


def plain_feed(url):
    feed = load('news.json')['feeds'].get(url)
    if feed is None:
        return None
    items = []
    for where, s in stories():
        if where != url:
            continue
        content = '<p><img src="%s" alt="" width="64" height="64" /></p><p>%s</p><p>%s</p>' % (
            s['image_url'], escape(s['summary']), escape(s['text']))
        items.append((s['minutes'],
                      '<item>\n<title>%s</title>\n<description>%s</description>\n<link>%s</link>\n'
                      '<guid isPermaLink="true">%s</guid>\n<pubDate>%s</pubDate>\n'
                      '<media:thumbnail width="64" height="64" url="%s"/>\n'
                      '<content:encoded>%s</content:encoded>\n</item>'
                      % (escape(s['headline']), escape(s['summary']), s['article'], s['article'],
                         rfc822(s['minutes']), s['image_url'], escape(content))))
    items.sort()
    return rss(feed['title'], feed['link'], feed['description'], [i for _, i in items], 'en-gb')


def article(url):
    for _, s in stories():
        if s['article'] == url:
            return ('<html><head><meta http-equiv="Content-Type" content="text/html; charset=utf-8">'
                    '<title>%s</title></head><body><h1>%s</h1><p><i>%s</i></p><p><img src="%s" alt=""></p>'
                    '<p>%s</p></body></html>'
                    % (escape(s['headline']), escape(s['headline']), escape(s['source']), s['image_url'],
                       escape(s['text'])))
    return None


def story_image(url):
    for _, s in stories():
        if s['image_url'] == url:
            return s['image']
    return None


# ---------------------------------------------------------------- places and weather

def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(a))


def find_place(q):
    places = load('places.json')['places']
    m = re.match(r'^\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$', q)
    if m:
        lat, lon = float(m.group(1)), float(m.group(2))
        return min(places, key=lambda p: distance_km(lat, lon, p['lat'], p['lon']))
    text = q.casefold().strip()
    first = text.split(',')[0].strip()
    for p in places:
        if first in [n.casefold() for n in [p['city']] + p['aliases']]:
            return p
    for p in places:
        if any(re.search(r'\b%s\b' % re.escape(n.casefold()), text) for n in [p['city']] + p['aliases']):
            return p
    return None


def geocode(q):
    p = find_place(q) if q else None
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<ResultSet version="1.0">', '<Error>0</Error>',
           '<ErrorMessage>No error</ErrorMessage>', '<Locale>us_US</Locale>',
           '<Found>%d</Found>' % (1 if p else 0)]
    if p:
        out += ['<Result>', '<quality>40</quality>', '<latitude>%.6f</latitude>' % p['lat'],
                '<longitude>%.6f</longitude>' % p['lon'], '<name></name>',
                '<city>%s</city>' % escape(p['city']), '<county>%s</county>' % escape(p['county']),
                '<country>%s</country>' % escape(p['country']), '<woeid>%s</woeid>' % p['woeid'],
                '<woetype>7</woetype>', '</Result>']
    out.append('</ResultSet>')
    return '\n'.join(out)


def chance(woeid, day, what):
    """A number in [0, 1) fixed for a place, a day and a quantity."""
    digest = hashlib.sha256(('%s/%s/%s' % (woeid, day.isoformat(), what)).encode()).digest()
    return int.from_bytes(digest[:4], 'big') / 2 ** 32


def day_weather(p, day):
    """Mean temperature, condition code, pressure and wind of a place on a day, from its climate."""
    m = day.month - 1
    # the monthly means are mid-month values: interpolate towards the neighbouring month
    frac = (day.day - 15) / 30.0
    other = p['temp_c'][(m + (1 if frac >= 0 else -1)) % 12]
    mean = p['temp_c'][m] + abs(frac) * (other - p['temp_c'][m])
    mean += (chance(p['woeid'], day, 'temp') - 0.5) * 6
    wet = chance(p['woeid'], day, 'wet') < p['wet']
    sky = chance(p['woeid'], day, 'sky')
    if wet:
        low = mean - p['range_c'] / 2.0
        if mean <= -1:
            code = 16 if sky < 0.5 else 14
        elif low <= 0:
            code = 5
        elif mean >= 20 and sky < 0.3:
            code = 4
        else:
            code = 11 if sky < 0.6 else 12
    else:
        code = 32 if sky < 0.3 else 30 if sky < 0.6 else 28 if sky < 0.8 else 26
    pressure = p['pressure'] + (chance(p['woeid'], day, 'pressure') - 0.5) * 24 - (8 if wet else 0)
    wind = p['wind'] * (0.4 + 1.2 * chance(p['woeid'], day, 'wind')) + (6 if wet else 0)
    return {'mean': mean, 'code': code, 'wet': wet, 'pressure': pressure, 'wind': wind,
            'direction': int(chance(p['woeid'], day, 'direction') * 360)}


def sun_hours(p, day):
    """Local sunrise and sunset in hours after midnight."""
    n = day.timetuple().tm_yday
    decl = math.radians(-23.44) * math.cos(2 * math.pi / 365 * (n + 10))
    x = -math.tan(math.radians(p['lat'])) * math.tan(decl)
    half = math.degrees(math.acos(max(-1.0, min(1.0, x)))) / 15.0
    noon = 12 - p['lon'] / 15.0 + p['tz']
    return noon - half, noon + half


def ampm(hours):
    minutes = int(round(hours * 60)) % (24 * 60)
    h, mi = divmod(minutes, 60)
    return '%d:%02d %s' % (h % 12 or 12, mi, 'am' if h < 12 else 'pm')


NIGHT = {32: 31, 30: 29, 28: 27, 34: 33}
TEXT = {4: 'Thunderstorms', 5: 'Mixed Rain and Snow', 11: 'Showers', 12: 'Showers', 14: 'Light Snow Showers',
        16: 'Snow', 26: 'Cloudy', 27: 'Mostly Cloudy', 28: 'Mostly Cloudy', 29: 'Partly Cloudy',
        30: 'Partly Cloudy', 31: 'Clear', 32: 'Sunny'}
PICTURE = {4: 'storm', 5: 'snow', 11: 'rain', 12: 'rain', 14: 'snow', 16: 'snow', 26: 'cloud',
           27: 'cloud', 28: 'cloud', 29: 'night', 30: 'sun', 31: 'night', 32: 'sun'}


def forecast(woeid, unit):
    p = next((x for x in load('places.json')['places'] if x['woeid'] == woeid), None)
    if p is None:
        return '\n'.join(['<?xml version="1.0" encoding="UTF-8" standalone="yes" ?>', '<rss version="2.0">',
                          '<channel>', '<title>Yahoo! Weather - Error</title>',
                          '<description>Yahoo! Weather Error</description>',
                          '<item>', '<title>City not found</title>',
                          '<description>Invalid Input /forecastrss?w=%s</description>' % escape(woeid),
                          '</item>', '</channel>', '</rss>'])
    f = unit == 'f'
    temp = (lambda c: int(round(c * 9 / 5.0 + 32))) if f else (lambda c: int(round(c)))
    now = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(hours=p['tz'])
    today, tomorrow = now.date(), now.date() + datetime.timedelta(days=1)
    w, w2 = day_weather(p, today), day_weather(p, tomorrow)
    wy = day_weather(p, today - datetime.timedelta(days=1))
    hour = now.hour + now.minute / 60.0
    now_c = w['mean'] + p['range_c'] / 2.0 * math.sin(2 * math.pi * (hour - 9) / 24)
    sunrise, sunset = sun_hours(p, today)
    code = w['code'] if sunrise <= hour <= sunset else NIGHT.get(w['code'], w['code'])
    if now_c <= 10 and w['wind'] > 4.8:
        v = w['wind'] ** 0.16
        chill = 13.12 + 0.6215 * now_c - 11.37 * v + 0.3965 * now_c * v
    else:
        chill = now_c
    speed = w['wind'] / 1.609344 if f else w['wind']
    pressure = '%.2f' % (w['pressure'] * 0.02953) if f else '%.1f' % w['pressure']
    seen = p['visibility'] * (0.5 if w['wet'] else 1.0)
    visibility = '%.2f' % (seen / 1.609344 if f else seen)
    rising = 0 if abs(w['pressure'] - wy['pressure']) < 1 else 1 if w['pressure'] > wy['pressure'] else 2
    humidity = min(100, p['humidity'] + (15 if w['wet'] else 0))
    deg = 'F' if f else 'C'
    place = '%s, %s' % (p['city'], p['country'])
    link = 'http://weather.yahooapis.com/forecastrss?w=%s&u=%s' % (woeid, 'f' if f else 'c')
    picture = WEATHER_IMAGE % code
    stamp = now.strftime('%d %b %Y %I:%M %p')
    day_name = lambda d: ('Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat', 'Sun')[d.weekday()]

    def fc(d, x):
        return ('<yweather:forecast day="%s" date="%s" low="%d" high="%d" text="%s" code="%d" />'
                % (day_name(d), d.strftime('%d %b %Y'), temp(x['mean'] - p['range_c'] / 2.0),
                   temp(x['mean'] + p['range_c'] / 2.0), TEXT[x['code']], x['code']))

    return '\n'.join([
        '<?xml version="1.0" encoding="UTF-8" standalone="yes" ?>',
        '<rss version="2.0" xmlns:yweather="http://xml.weather.yahoo.com/ns/rss/1.0" '
        'xmlns:geo="http://www.w3.org/2003/01/geo/wgs84_pos#">',
        '<channel>',
        '<title>Yahoo! Weather - %s</title>' % escape(place),
        '<link>%s</link>' % escape(link),
        '<description>Yahoo! Weather for %s</description>' % escape(place),
        '<language>en-us</language>',
        '<lastBuildDate>%s</lastBuildDate>' % rfc822(0),
        '<ttl>60</ttl>',
        '<yweather:location city="%s" region="%s" country="%s"/>' % (escape(p['city']), escape(p['county']),
                                                                   escape(p['country'])),
        '<yweather:units temperature="%s" distance="%s" pressure="%s" speed="%s"/>'
        % (deg, 'mi' if f else 'km', 'in' if f else 'mb', 'mph' if f else 'km/h'),
        '<yweather:wind chill="%d" direction="%d" speed="%.2f" />' % (temp(chill), w['direction'], speed),
        '<yweather:atmosphere humidity="%d" visibility="%s" pressure="%s" rising="%d" />'
        % (humidity, visibility, pressure, rising),
        '<yweather:astronomy sunrise="%s" sunset="%s"/>' % (ampm(sunrise), ampm(sunset)),
        '<item>',
        '<title>Conditions for %s at %s</title>' % (escape(place), stamp),
        '<geo:lat>%.2f</geo:lat>' % p['lat'],
        '<geo:long>%.2f</geo:long>' % p['lon'],
        '<link>%s</link>' % escape(link),
        '<pubDate>%s</pubDate>' % rfc822(0),
        '<yweather:condition text="%s" code="%d" temp="%d" date="%s" />'
        % (TEXT[code], code, temp(now_c), stamp),
        '<description><![CDATA[<img src="%s"/><br />\n<b>Current Conditions:</b><br />\n%s, %d %s<br />\n'
        '<br /><b>Forecast:</b><br />\n%s - %s. High: %d Low: %d<br />\n%s - %s. High: %d Low: %d<br />\n]]>'
        '</description>'
        % (picture, TEXT[code], temp(now_c), deg,
           day_name(today), TEXT[w['code']], temp(w['mean'] + p['range_c'] / 2.0), temp(w['mean'] - p['range_c'] / 2.0),
           day_name(tomorrow), TEXT[w2['code']], temp(w2['mean'] + p['range_c'] / 2.0),
           temp(w2['mean'] - p['range_c'] / 2.0)),
        fc(today, w),
        fc(tomorrow, w2),
        '<guid isPermaLink="false">%s_%s</guid>' % (woeid, now.strftime('%Y_%m_%d_%H_%M')),
        '</item>',
        '</channel>',
        '</rss>'])


# ---------------------------------------------------------------- page proxy

def fetch(url, redirects=5):
    """GET url through the stubs/hosts mapping, following redirects: (status, content type, body)."""
    for _ in range(redirects + 1):
        parts = urllib.parse.urlsplit(url)
        address = hosts().get((parts.hostname or '').lower())
        if address is None or parts.scheme != 'http':
            return 502, 'text/plain; charset=utf-8', ('Cannot reach %s\n' % url).encode()
        conn = http.client.HTTPConnection(address, parts.port or 80, timeout=20)
        try:
            conn.request('GET', (parts.path or '/') + ('?' + parts.query if parts.query else ''),
                         headers={'Host': parts.netloc})
            resp = conn.getresponse()
            body = resp.read()
            if resp.status in (301, 302, 303, 307, 308) and resp.getheader('Location'):
                url = urllib.parse.urljoin(url, resp.getheader('Location'))
                continue
            return resp.status, resp.getheader('Content-Type', 'text/html'), body
        except OSError as e:
            return 502, 'text/plain; charset=utf-8', ('Cannot reach %s: %s\n' % (url, e)).encode()
        finally:
            conn.close()
    return 502, 'text/plain; charset=utf-8', b'Too many redirects\n'


# ---------------------------------------------------------------- HTTP

XML = 'text/xml; charset=UTF-8'
HTML = 'text/html; charset=UTF-8'


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64


class Handler(BaseHTTPRequestHandler):
    server_version = 'StandIn/1.0'

    def do_GET(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        parts = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(parts.query, keep_blank_values=True))
        url = 'http://%s%s' % (host, parts.path)
        try:
            answer = self.route(host, parts.path, query, url)
        except Exception as e:  # a fault in the stand-in shows as a 500 reply
            answer = (500, 'text/plain; charset=utf-8', ('%s: %s\n' % (type(e).__name__, e)).encode())
        if answer is None:
            answer = (404, 'text/plain; charset=utf-8', ('Not found: %s\n' % url).encode())
        status, ctype, body = answer[:3]
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        for name, value in (answer[3] if len(answer) > 3 else {}).items():
            self.send_header(name, value)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, host, path, query, url):
        if host == 'news.google.com' and path == '/news':
            return 200, XML, news_feed(query)
        if host == 'news.google.com' and path == '/news/url' and 'url' in query:
            return 302, 'text/plain', '', {'Location': query['url']}
        if host == 'where.yahooapis.com' and path == '/geocode':
            return 200, XML, geocode(query.get('q', ''))
        if host == 'weather.yahooapis.com' and path == '/forecastrss':
            return 200, XML, forecast(query.get('w', ''), query.get('u', 'f'))
        if host == 'www.google.com' and path == '/gwt/x' and query.get('u'):
            return fetch(query['u'])
        m = re.match(r'^http://l\.yimg\.com/a/i/us/we/52/(\d+)\.png$', url)
        if m:
            name = PICTURE.get(int(m.group(1)))
            return (200, 'image/png', open(os.path.join(HERE, 'weather-%s.png' % name), 'rb').read()) \
                if name else None
        feed = plain_feed(url)
        if feed is not None:
            return 200, XML, feed
        page = article(url)
        if page is not None:
            return 200, HTML, page
        picture = story_image(url)
        if picture is not None:
            return 200, 'image/png', open(os.path.join(HERE, picture), 'rb').read()
        return None

    def log_message(self, fmt, *args):
        pass


def main(argv):
    try:
        server = Server(('127.0.0.1', 80), Handler)
    except OSError as e:
        if e.errno != errno.EADDRINUSE:
            raise
        server = None
        print('stubs/server.py: port 80 is taken, using the server already there', file=sys.stderr)
    if not argv:
        if server is None:
            return 1
        server.serve_forever()
        return 0
    if server is not None:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    try:
        return subprocess.call(argv)
    except KeyboardInterrupt:
        return 130
    finally:
        if server is not None:
            server.shutdown()
            server.server_close()


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
