#!/usr/bin/env python3
"""Stand-ins for the serial devices of cn.jaltevex.wtandroidjar2 that we lack, each on a
pseudo-terminal whose slave is linked at PATH:

    serial_devices.py KIND PATH

KIND is drawer, printer, display, msr, rfid or ibutton. Every byte the device receives is
appended to PATH.in; each device answers from what it was sent:
  drawer   ESC p opens the drawer; DLE EOT 1 answers 0x12 (open) or 0x16 (closed); GS r 2 answers
           00 00 <1 open | 0 closed>
  printer  ESC c 3 n (paper status) answers 0x00: paper present
  display  receives only
  msr      ESC ) 00 01 ~ answers ESC ) 00 LL <registers>; ESC * 00 LL ~ <registers> stores them;
           a file PATH.swipe (three lines: the tracks) is a card swiped: it is sent and removed
  rfid     frames 02 00 00 LEN CMD <params, 10-escaped> CHK 03 with CHK checked (none: no answer);
           a Mifare card (ATQA 04 00, SAK 08, a random UID) keeps what is written to its blocks and
           wallets; a CPU card answers reset with its ATS and an APDU with 90 00 (SELECT) or 6D 00
  ibutton  ESC 00 data stores the data (answers 1B 00 01); ESC 01 answers the key's serial;
           ESC 02 answers the data stored, or 1B 02 AA when there is none
"""
import os
import pty
import select
import struct
import sys
import tty


def main():
    kind, path = sys.argv[1], sys.argv[2]
    master, slave = pty.openpty()  # the slave stays open here, so answers wait for the reader
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    device = DEVICES[kind](path)
    pending = b''
    try:
        while True:
            ready, _, _ = select.select([master], [], [], 0.1)
            if ready:
                data = os.read(master, 65536)
                with open(path + '.in', 'ab') as log:
                    log.write(data)
                pending = device.receive(pending + data, lambda reply: os.write(master, reply))
            swipe = getattr(device, 'swipe', None)
            if swipe:
                swipe(lambda reply: os.write(master, reply))
    finally:
        os.remove(path)


class Drawer:
    def __init__(self, path):
        self.open = False

    def receive(self, data, answer):
        while data:
            if data.startswith(b'\x1bp'):
                if len(data) < 5:
                    return data
                self.open, data = True, data[5:]
            elif data.startswith(b'\x10\x04'):
                if len(data) < 3:
                    return data
                answer(b'\x12' if self.open else b'\x16')
                data = data[3:]
            elif data.startswith(b'\x1dr'):
                if len(data) < 4:
                    return data
                answer(bytes([0, 0, 1 if self.open else 0]))
                data = data[4:]
            else:
                data = data[1:]
        return b''


class Printer:
    def __init__(self, path):
        pass

    def receive(self, data, answer):
        at = data.find(b'\x1bc3')
        while at >= 0:
            if len(data) < at + 4:
                return data[at:]
            answer(b'\x00')
            data = data[at + 4:]
            at = data.find(b'\x1bc3')
        return data[-3:]


class Display:
    def __init__(self, path):
        pass

    def receive(self, data, answer):
        return b''


class Msr:
    def __init__(self, path):
        self.path = path
        # register bytes as the configuration reply carries them from its index 4 on: sentinels of
        # tracks 1-3 at [6..11], flags at [12] (bit 0 beep), tracks enabled (0x30) at [14..16]
        reply = bytearray(35)
        reply[6:12] = b'%?;?;?'
        reply[12] = 0x01
        reply[13:18] = b'\x30\x30\x30\x30\x31'
        self.registers = bytes(reply[4:])

    def receive(self, data, answer):
        while data:
            if data.startswith(b'\x1b)\x00\x01~'):
                answer(b'\x1b)\x00' + bytes([len(self.registers)]) + self.registers)
                data = data[5:]
            elif data.startswith(b'\x1b*'):
                if len(data) < 5:
                    return data
                length = data[3] - 1
                if len(data) < 5 + length:
                    return data
                self.registers, data = data[5:5 + length], data[5 + length:]
            elif data.startswith(b'\x1b0'):
                data = b''  # a header, separator or suffix template: one write
            else:
                data = data[1:]
        return b''

    def swipe(self, answer):
        if os.path.exists(self.path + '.swipe'):
            with open(self.path + '.swipe') as f:
                tracks = (f.read().splitlines() + ['', '', ''])[:3]
            os.remove(self.path + '.swipe')
            answer(b''.join(bytes([0x1b, tag]) + s + t.encode() + b'?'
                            for tag, s, t in zip((2, 3, 4), (b'%', b';', b';'), tracks)))


def escape(data):
    return b''.join(b'\x10' + bytes([b]) if b in (2, 3, 0x10) else bytes([b]) for b in data)


class Rfid:
    def __init__(self, path):
        self.uid = os.urandom(4)
        self.blocks = {}

    def receive(self, data, answer):
        while True:
            start = data.find(b'\x02')
            if start < 0:
                return b''
            data = data[start:]
            raw, i = bytearray(), 1
            while i < len(data) and data[i] != 3:
                if data[i] == 0x10:
                    i += 1
                if i < len(data):
                    raw.append(data[i])
                i += 1
            if i >= len(data):
                return data
            data = data[i + 1:]
            if len(raw) >= 5 and sum(raw[2:-1]) & 0xFF == raw[-1]:
                self.command(raw[3], bytes(raw[4:-1]), answer)

    @staticmethod
    def reply(command, payload=b''):  # form A: status 00 at [5]; LEN counts LEN to the payload's end
        body = bytes([len(payload) + 3, command, 0]) + payload
        return b'\x02\x00\x00' + escape(body + bytes([sum(body) & 0xFF])) + b'\x03'

    @staticmethod
    def done(command):  # form B: 9 bytes, status 00 at [6]
        return bytes([2, 0, 0, 5, command, 0, 0, command, 3])

    def block(self, n):
        return self.blocks.get(n, bytes(16))

    def command(self, cmd, p, answer):
        if cmd == 0x46:
            answer(self.reply(cmd, b'\x04\x00'))
        elif cmd == 0x47:
            answer(self.reply(cmd, self.uid))
        elif cmd == 0x48:
            if p == self.uid:
                answer(self.reply(cmd, b'\x08'))
        elif cmd == 0x4B:
            answer(self.reply(cmd, self.block(p[0])))
        elif cmd == 0x4C:
            self.blocks[p[0]] = p[1:17]
            answer(self.done(cmd))
        elif cmd in (0x4D, 0x50, 0x4F):
            value = struct.unpack('<i', p[1:5])[0]
            old = struct.unpack('<i', self.block(p[0])[:4])[0]
            new = value if cmd == 0x4D else old + value if cmd == 0x50 else old - value
            self.blocks[p[0]] = struct.pack('<i', new) + bytes(12)
            answer(self.done(cmd))
        elif cmd == 0x4E:
            answer(self.reply(cmd, self.block(p[0])[:4]))
        elif cmd == 0x53:
            answer(self.reply(cmd, b'\x0b\x78\x80\x70\x02' + self.uid))
        elif cmd == 0x54:
            answer(self.reply(cmd, b'\x90\x00' if len(p) > 1 and p[1] == 0xA4 else b'\x6d\x00'))
        else:  # work mode, authenticate, halt, speed, antenna
            answer(self.done(cmd))


class IButton:
    def __init__(self, path):
        self.serial = b'\x01' + os.urandom(6)
        self.serial += bytes([sum(self.serial) & 0xFF])
        self.data = b''

    def receive(self, data, answer):
        if data.startswith(b'\x1b\x00'):
            self.data = data[2:]
            answer(b'\x1b\x00\x01')
        elif data.startswith(b'\x1b\x01'):
            answer(self.serial)
        elif data.startswith(b'\x1b\x02'):
            answer(self.data or b'\x1b\x02\xaa')
        return b''


DEVICES = {'drawer': Drawer, 'printer': Printer, 'display': Display, 'msr': Msr, 'rfid': Rfid,
           'ibutton': IButton}

if __name__ == '__main__':
    main()
