// Stand-in for the socket.io relay server that lets waiters' devices outside the local network reach the
// restaurant's sync server (RemoteClientMessageListener).
// Each connection joins the room of its `restRoomKey` query. The sync server connects with `ssReq=Y` and its
// own `userIdRoomKey`; a device connects with its device id as `userIdRoomKey`.
// - device emits "pSycServer" (message text) -> sync servers of its room get "pSycServer" (the same text)
// - sync server emits "pSycClient" (message text) -> the device named in the message's h.rd gets "pSycClient"
// - device connects / disconnects -> sync servers of its room get "synClConnected" / "synClDisconnected"
//   with the device id (plain string); a sync server that connects is told of the devices already there.
// Start: node server.js <port>   (or PORT=<port>); listens on 127.0.0.1.
const { Server } = require('socket.io');

const port = Number(process.argv[2] || process.env.PORT);
const http = require('http').createServer();
const io = new Server(http, { serveClient: false });

// Connections in the room that are sync servers (ss true) or devices (ss false).
const peers = (room, ss) => [...(io.sockets.adapter.rooms.get(room) || [])]
    .map((sid) => io.sockets.sockets.get(sid))
    .filter((s) => s && s.data.ss === ss);

io.on('connection', (socket) => {
    const q = socket.handshake.query;
    const room = String(q.restRoomKey);
    const id = String(q.userIdRoomKey);
    socket.data.ss = q.ssReq === 'Y';
    socket.data.id = id;
    socket.join(room);
    console.log(`${socket.data.ss ? 'sync server' : 'device'} ${id} joined ${room}`);

    if (socket.data.ss) {
        socket.on('pSycClient', (msg) => {
            const text = typeof msg === 'string' ? msg : JSON.stringify(msg);
            const rd = JSON.parse(text).h.rd;
            peers(room, false).filter((d) => d.data.id === rd).forEach((d) => d.emit('pSycClient', text));
        });
        peers(room, false).forEach((d) => socket.emit('synClConnected', d.data.id));
        return;
    }
    const toServers = (event, data) => peers(room, true).forEach((s) => s.emit(event, data));
    socket.on('pSycServer', (msg) => toServers('pSycServer', typeof msg === 'string' ? msg : JSON.stringify(msg)));
    socket.on('disconnect', () => toServers('synClDisconnected', id));
    toServers('synClConnected', id);
});

http.listen(port, '127.0.0.1', () => console.log(`relay listening on 127.0.0.1:${port}`));
