// Stand-in chat server (stubs/server): a small working replacement of the chat service the library
// talks to, written from the library's callers, for local runs and tests. It serves each website's
// settings over HTTP from data/websites.json, runs the chat over socket.io 4 (sessions, messages,
// user and session data, helpdesk search over data/articles.json, GIFs over data/gifs.json, upload
// slots with a signed PUT URL on itself) and lets an operator act on a session over HTTP.
// Everything is kept in memory. Start: `node server.js` on 127.0.0.1:80 (HOST and PORT may
// override; the client drops the port of the socket URL, so a chat needs port 80).
// HTTP: GET /settings/<website>; PUT /upload/<key>/<name>?token=…; GET /files/<key>/<name>;
// GET /gifs/<id>.gif; GET /sessions[/<id>]; GET /websites/<website>/sessions; and, per session,
// POST /operator/<session>/{message,update,compose,read,remove,feedback,purge,drop,available}.
'use strict';
const http = require('node:http');
const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');
const { Server } = require('socket.io');

const load = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', name), 'utf8'));
const { websites } = load('websites.json');
const { articles } = load('articles.json');
const { gifs } = load('gifs.json');
const HOST = process.env.HOST || '127.0.0.1';
const PORT = Number(process.env.PORT || 80);
const UPLOAD_LIMIT = 10 * 1000 * 1000;
const UPLOAD_TYPES = /^(image|audio|video|text)\/|^application\/(pdf|zip|json)$/;
const UPLOAD_TTL_MS = 10 * 60 * 1000;
const CONTENT_TYPES = ['text', 'file', 'animation', 'audio', 'picker', 'field', 'carousel'];
const EMAIL = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;

const sessions = new Map(); // session id -> everything the session holds
const uploads = new Map(); // upload key -> {token, type, size, expires, body}
let lastFingerprint = 0;

// Fingerprints are numbers the client reads as a Java long; they stay below 2^53 so that
// JSON on this side keeps them exact.
function fingerprint() {
  lastFingerprint = Math.max(lastFingerprint + 1, Date.now() * 1000);
  return lastFingerprint;
}

function newSession(websiteId, token) {
  const session = {
    session_id: 'session_' + crypto.randomUUID(),
    website_id: websiteId,
    token: token || null,
    created_at: Date.now(),
    messages: [],
    user: { email: null, email_verify: null, phone: null, nickname: null, avatar: null, company: null },
    data: {},
    segments: [],
    events: [],
    notification_tokens: [],
    state: null,
    synced_messages: {},
    scenarios: [],
    compose: [],
    read: [],
    delivered: [],
    pending: [],
    ratings: [],
    uploads: [],
    operator: null,
    users_available: false,
    users_available_at: null,
    heartbeats: 0,
    purged: false,
  };
  sessions.set(session.session_id, session);
  return session;
}

// The session:joined payload: the session id, the stored state, the history and, apart, the
// operator messages that no client has acknowledged as delivered yet.
function joinedPayload(session) {
  const { user } = session;
  const delivered = new Set(session.delivered.map((d) => String(d.fingerprint)));
  const unprocessed = (m) => m.from === 'operator' && m.origin !== 'local' && !delivered.has(String(m.fingerprint));
  return {
    session_id: session.session_id,
    state: session.state,
    messages: session.messages.filter((m) => !unprocessed(m)),
    unprocessed: session.messages.filter(unprocessed),
    operator: session.operator,
    users_available: session.users_available,
    users_available_at: session.users_available_at,
    email: user.email,
    phone: user.phone,
    nickname: user.nickname,
    avatar: user.avatar,
    company: user.company,
    data: session.data,
    segments: session.segments,
  };
}

// The URL of this server as the client reached it (uploads, files and GIFs live under it).
const baseUrl = (socket) => 'http://' + (socket.handshake.headers.host || HOST + ':' + PORT);

const findMessage = (session, fp) => session.messages.find((m) => String(m.fingerprint) === String(fp));

function updateMessage(session, { fingerprint: fp, type, content }) {
  const message = findMessage(session, fp);
  if (!message) return null;
  Object.assign(message, { content, type: type || message.type });
  io.to(session.session_id).emit('message:updated', { fingerprint: message.fingerprint, type: message.type, content });
  return message;
}

// Articles in the asked locale (all of them when it has none) holding every word of the query.
function search(query, locale) {
  const words = String(query || '').toLowerCase().split(/\s+/).filter(Boolean);
  const inLocale = articles.some((a) => a.locale === locale);
  return articles
    .filter((a) => !inLocale || a.locale === locale)
    .filter((a) => words.every((w) => (a.title + ' ' + a.description + ' ' + a.content).toLowerCase().includes(w)))
    .map(({ content, ...article }) => article);
}

// Client -> server events, each with the session the socket joined (null before the join).
const handlers = {
  'session:create'(socket, session, { website_id: websiteId, token }) {
    if (!websites[websiteId]) return socket.emit('session:created', { error: 'website_not_found' });
    const existing = token && [...sessions.values()].find((s) => s.website_id === websiteId && s.token === token && !s.purged);
    socket.emit('session:created', { session_id: (existing || newSession(websiteId, token)).session_id });
  },
  'session:join'(socket, _, { session_id: id }) {
    const session = sessions.get(id);
    if (!session) return socket.emit('session:joined', { error: 'invalid_session' });
    if (socket.data.sessionId) socket.leave(socket.data.sessionId);
    socket.data.sessionId = id;
    socket.join(id);
    socket.emit('session:joined', joinedPayload(session));
  },
  'session:heartbeat'(socket, session) {
    session.heartbeats++;
  },
  'notification:register'(socket, session, { token }) {
    if (token && !session.notification_tokens.includes(token)) session.notification_tokens.push(token);
  },
  'notification:unregister'(socket, session, { token }) {
    session.notification_tokens = session.notification_tokens.filter((t) => t !== token);
  },
  'session:set_email'(socket, session, { email, verify }) {
    if (!EMAIL.test(String(email))) return socket.emit('session:error', { error: 'email:invalid_format' });
    Object.assign(session.user, { email, email_verify: verify || null });
  },
  'session:set_phone'(socket, session, { phone }) {
    session.user.phone = phone;
  },
  'session:set_nickname'(socket, session, { nickname }) {
    session.user.nickname = nickname;
  },
  'session:set_avatar'(socket, session, { avatar }) {
    session.user.avatar = avatar;
  },
  'session:set_company'(socket, session, { company }) {
    session.user.company = company;
  },
  'session:set_data'(socket, session, { data }) {
    Object.assign(session.data, data);
  },
  'session:set_segments'(socket, session, { segments, overwrite }) {
    session.segments = overwrite ? [...segments] : [...new Set([...session.segments, ...segments])];
  },
  'session:events'(socket, session, { events }) {
    session.events.push(...events.map((e) => ({ ...e, timestamp: Date.now() })));
  },
  'message:send'(socket, session, { session_id: _, ...message }) {
    const stored = { from: 'user', timestamp: Date.now(), ...message };
    const index = session.messages.findIndex((m) => String(m.fingerprint) === String(message.fingerprint));
    if (index < 0) session.messages.push(stored);
    else session.messages[index] = stored;
    io.to(session.session_id).emit('message:sent', { message: stored });
  },
  'message:received:local'(socket, session, message) {
    if (!findMessage(session, message.fingerprint)) session.messages.push(message);
  },
  'message:update'(socket, session, payload) {
    const message = updateMessage(session, payload);
    if (!message) socket.emit('message:updated', { error: 'message_not_found' });
  },
  'message:acknowledge:read'(socket, session, { fingerprints }) {
    for (const fp of fingerprints) {
      const message = findMessage(session, fp);
      if (message) message.read = true;
      session.read.push(fp);
    }
  },
  'message:acknowledge:delivered'(socket, session, { fingerprint: fp, origin }) {
    session.delivered.push({ fingerprint: fp, origin });
  },
  'message:acknowledge:pending'(socket, session, { fingerprint: fp, origin }) {
    session.pending.push({ fingerprint: fp, origin });
  },
  'message:compose:send'(socket, session, { type, excerpt }) {
    session.compose.push({ type, excerpt, timestamp: Date.now() });
  },
  'storage:sync:update'(socket, session, { state, messages }) {
    if (state) session.state = state;
    for (const message of messages || []) session.synced_messages[message.fingerprint] = message;
    socket.emit('storage:sync:updated', {});
  },
  'helpdesk:article:search'(socket, session, { query, locale }) {
    socket.emit('helpdesk:article:searched', { query, locale, results: search(query, locale) });
  },
  'helpdesk:article:suggest'(socket, session, { query, locale }) {
    socket.emit('helpdesk:article:suggested', { query, locale, results: search(query, locale).slice(0, 5) });
  },
  'media:animation:list'(socket, session, { query }) {
    const q = String(query || '').toLowerCase();
    const results = gifs.filter((g) => !q || g.tags.some((t) => t.includes(q)) || g.title.toLowerCase().includes(q));
    socket.emit('media:animation:listed', { query, results: results.map((g) => ({ url: `${baseUrl(socket)}/gifs/${g.id}.gif`, type: 'image/gif' })) });
  },
  'session:feedback:rate'(socket, session, { stars, comment }) {
    session.ratings.push({ stars, comment, timestamp: Date.now() });
    io.to(session.session_id).emit('session:feedback:rated', { stars, comment });
  },
  'bot:scenario:run'(socket, session, { name }) {
    session.scenarios.push({ name, timestamp: Date.now() });
  },
  'bucket:url:upload:generate'(socket, session, { id, name, type, size }) {
    const key = String(id);
    const token = crypto.randomBytes(16).toString('hex');
    const base = baseUrl(socket);
    const file = encodeURIComponent(name || 'file');
    uploads.set(key, { token, type, size, expires: Date.now() + UPLOAD_TTL_MS, body: null });
    session.uploads.push({ key, name, type, size });
    socket.emit('bucket:url:upload:generated', {
      key,
      limit: UPLOAD_LIMIT,
      resource: `${base}/files/${key}/${file}`,
      signed: `${base}/upload/${key}/${file}?token=${token}`,
      supported: UPLOAD_TYPES.test(String(type)),
    });
  },
};

// A 1x1 GIF of one colour ("#rrggbb"): the placeholder picture of each GIF in the list.
function solidGif(color) {
  const rgb = Buffer.from(color.slice(1), 'hex');
  return Buffer.concat([Buffer.from('GIF89a\x01\x00\x01\x00\x80\x00\x00', 'latin1'), rgb, Buffer.from([0, 0, 0]),
    Buffer.from(',\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02\x44\x01\x00;', 'latin1')]);
}

// HTTP: settings, uploads and the operator API.
function send(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(type === 'application/json' ? JSON.stringify(body) : body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (chunk) => chunks.push(chunk));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// Operator actions on a session: each emits to every socket that joined it.
const operator = {
  message(session, { type = 'text', content, user, automated = false }) {
    if (!CONTENT_TYPES.includes(type) || content === undefined) return [400, { error: 'invalid_message' }];
    const author = { type: 'participant', user_id: 'operator', nickname: 'Operator', ...user };
    const message = {
      fingerprint: fingerprint(), type, content, from: 'operator', is_me: false, origin: 'chat',
      timestamp: Date.now(), read: false, user: author, automated,
    };
    session.messages.push(message);
    if (author.type === 'participant') session.operator = { user_id: author.user_id, nickname: author.nickname, avatar: author.avatar };
    io.to(session.session_id).emit('message:received', { message });
    return [200, message];
  },
  update(session, payload) {
    const message = updateMessage(session, payload);
    return message ? [200, message] : [404, { error: 'message_not_found' }];
  },
  compose(session, { type = 'start', excerpt = '', stop_delay: stopDelay = 10000 }) {
    const payload = { type, excerpt, from: 'operator', stop_delay: stopDelay };
    io.to(session.session_id).emit('message:compose:received', payload);
    return [200, payload];
  },
  read(session, { fingerprints }) {
    const messages = session.messages.filter((m) => m.from === 'user' && (fingerprints ? fingerprints.map(String).includes(String(m.fingerprint)) : !m.read));
    messages.forEach((m) => (m.read = true));
    const payload = { fingerprints: messages.map((m) => m.fingerprint) };
    io.to(session.session_id).emit('message:acknowledge:read:send', payload);
    return [200, payload];
  },
  remove(session, { fingerprint: fp }) {
    const message = findMessage(session, fp);
    if (!message) return [404, { error: 'message_not_found' }];
    session.messages.splice(session.messages.indexOf(message), 1);
    io.to(session.session_id).emit('message:removed', { fingerprint: message.fingerprint });
    return [200, { fingerprint: message.fingerprint }];
  },
  feedback(session) {
    io.to(session.session_id).emit('session:request:feedback', {});
    return [200, {}];
  },
  purge(session) {
    session.purged = true;
    io.to(session.session_id).emit('session:request:purge', {});
    return [200, {}];
  },
  drop(session) {
    // Cuts the session's WebSocket connections as a network failure would: the client reconnects.
    const ids = [...(io.sockets.adapter.rooms.get(session.session_id) || [])];
    ids.forEach((id) => io.sockets.sockets.get(id).conn.transport.socket.terminate());
    return [200, { dropped: ids.length }];
  },
  available(session, { available = true }) {
    session.users_available = Boolean(available);
    session.users_available_at = Date.now();
    io.to(session.session_id).emit('website:users:available', session.users_available);
    return [200, { available: session.users_available }];
  },
};

const summary = (s) => ({ session_id: s.session_id, website_id: s.website_id, created_at: s.created_at, messages: s.messages.length });

async function route(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const [head, id, action] = parts;
  if (req.method === 'GET' && head === 'settings' && parts.length === 2) {
    return websites[id] ? send(res, 200, websites[id]) : send(res, 404, { error: 'website_not_found' });
  }
  if (req.method === 'PUT' && head === 'upload' && parts.length === 3) {
    const upload = uploads.get(id);
    if (!upload || upload.token !== url.searchParams.get('token') || upload.expires < Date.now()) {
      return send(res, 403, { error: 'upload_not_allowed' });
    }
    const body = await readBody(req);
    if (body.length > UPLOAD_LIMIT) return send(res, 413, { error: 'upload_too_large' });
    Object.assign(upload, { body, type: req.headers['content-type'] || upload.type, token: null });
    return send(res, 200, { key: id, size: body.length });
  }
  if (req.method === 'GET' && head === 'files' && parts.length === 3) {
    const upload = uploads.get(id);
    return upload && upload.body ? send(res, 200, upload.body, upload.type) : send(res, 404, { error: 'file_not_found' });
  }
  const gif = req.method === 'GET' && head === 'gifs' && gifs.find((g) => g.id + '.gif' === id);
  if (gif) return send(res, 200, solidGif(gif.color), 'image/gif');
  if (req.method === 'GET' && head === 'sessions') {
    if (!id) return send(res, 200, [...sessions.values()].map(summary));
    return sessions.has(id) ? send(res, 200, sessions.get(id)) : send(res, 404, { error: 'session_not_found' });
  }
  if (req.method === 'GET' && head === 'websites' && action === 'sessions') {
    return send(res, 200, [...sessions.values()].filter((s) => s.website_id === id).map(summary));
  }
  if (req.method === 'POST' && head === 'operator' && operator[action] && parts.length === 3) {
    const session = sessions.get(id);
    if (!session) return send(res, 404, { error: 'session_not_found' });
    const raw = (await readBody(req)).toString() || '{}';
    let body;
    try {
      body = JSON.parse(raw);
    } catch {
      return send(res, 400, { error: 'invalid_json' });
    }
    return send(res, ...operator[action](session, typeof body === 'object' && body ? body : { available: body }));
  }
  send(res, 404, { error: 'not_found' });
}

const server = http.createServer((req, res) => route(req, res).catch((e) => send(res, 500, { error: String(e) })));
const io = new Server(server, { maxHttpBufferSize: 1e7 });
// The client takes the socket URL's path ("/") as the engine.io path: such requests go to socket.io.
const toEngine = (req) => {
  if (/^\/\?(.*&)?EIO=/.test(req.url)) req.url = '/socket.io' + req.url;
};
server.prependListener('request', toEngine);
server.prependListener('upgrade', toEngine);

io.on('connection', (socket) => {
  socket.onAny((event, payload) => {
    console.log(`[${socket.id}] ${event} ${JSON.stringify(payload)}`);
    const handler = handlers[event];
    const session = sessions.get((payload && payload.session_id) || socket.data.sessionId) || null;
    if (!handler) return;
    if (!session && event !== 'session:create' && event !== 'session:join') return;
    try {
      handler(socket, session, payload || {});
    } catch (e) {
      console.error(`[${socket.id}] ${event} failed:`, e);
    }
  });
});

server.listen(PORT, HOST, () => console.log(`Stand-in chat server on http://${HOST}:${PORT}/`));
