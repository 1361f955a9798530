/*
 * Stand-in for the LoRaWAN gateway device, which these machines lack. It is not the gateway's
 * firmware: it answers what the manager sends, over UDP (port 2226) and over a serial line that
 * socat turns into a pseudo-terminal, from the state it holds: a small file system (the
 * 640-byte configuration file, reset.log, a received firmware), a device table with its
 * variables, pending downlinks and statistics, and a verbose flag that makes it report an uplink
 * from each device every few seconds.
 *
 * Run with:  java GatewayStandIn.java --data <stubs folder> --dir <state folder>
 *                 [--udp <port>] [--serial <unix socket>]
 * stubs/gateway.sh starts it the way the manager reaches a gateway.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class GatewayStandIn {

	static final String VERSION = "standin-gw001-26W51";
	static final String CONFIG_FILE = "gateway.cfg";
	static final String RESET_LOG = "reset.log";
	static final String FIRMWARE_FILE = "firmware.bin";
	static final int SLOTS = 3;
	static final long UPLINK_PERIOD_MS = 3000;

	// Codes of the application commands carried by AT+GW= DIND
	static final int CMD_READ_FILE = 0x01, CMD_WRITE_FILE = 0x02, CMD_WRITE_FIRMWARE = 0x03, CMD_RESET = 0x04;
	static final int SUB_RESET_COLD = 0x01, SUB_RESET_FACTORY = 0x02, SUB_READ_FILE_MAC = 0x03,
			SUB_WRITE_FILE_MAC = 0x04, SUB_SET_FW_LENGTH = 0x07, SUB_WRITE_FW_SECTION = 0x08;

	/** Where a reply goes: the UDP sender or the serial connection that sent the command. */
	interface Peer {
		void send(String line) throws IOException;
	}

	static class Frame {
		String port, mode, macClass, payload;
	}

	static class Device {
		String eui, appKey, type, rx2Frequency;
		String address = "00000000", nwkSKey = zeros(32), appSKey = zeros(32), devNonce = "0000";
		int uplinks, downlinks, state, downlinkAckTx = 3, missedUplinks, missedDownlinks;
		int[] channelFrames = new int[8];
		List<Frame> frames = new ArrayList<>();
	}

	final Path data;
	final Path dir;
	final List<Device> devices = new ArrayList<>();
	boolean verbose;
	Peer lastPeer;
	long firmwareLength = -1;
	int nextSection;
	ByteArrayOutputStream firmware;

	GatewayStandIn(Path data, Path dir) throws IOException {
		this.data = data;
		this.dir = dir;
		factoryReset();
		Files.copy(data.resolve(RESET_LOG), dir.resolve(RESET_LOG));
	}

	static String zeros(int count) {
		return "0".repeat(count);
	}

	/** Erases the file system and puts the shipped configuration back. */
	void factoryReset() throws IOException {
		Files.createDirectories(dir);
		try (Stream<Path> files = Files.list(dir)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file) && !file.getFileName().toString().startsWith(".")) {
					Files.delete(file);
				}
			}
		}
		String hex = new String(Files.readAllBytes(data.resolve("gateway-config.hex")), StandardCharsets.US_ASCII);
		Files.write(dir.resolve(CONFIG_FILE), fromHex(hex.replaceAll("\\s", "")));
		devices.clear();
		verbose = false;
		firmwareLength = -1;
	}

	synchronized void handle(String line, Peer peer) {
		System.out.println("received: " + line);
		lastPeer = peer;
		List<String> reply = new ArrayList<>();
		try {
			if (line.startsWith("AT+GW= ")) {
				String body = line.substring(7);
				int comma = body.indexOf(',');
				String name = comma < 0 ? body : body.substring(0, comma);
				String args = comma < 0 ? "" : body.substring(comma + 1);
				reply.add(atCommand(name, args, reply) ? "OK" : "ERROR");
			} else {
				shellCommand(line.trim().split("\\s+"), reply);
			}
		} catch (RuntimeException | IOException ex) {
			System.err.println("stand-in: " + line + " -> " + ex);
			reply.add("ERROR");
		}
		for (String answer : reply) {
			try {
				peer.send(answer);
			} catch (IOException ex) {
				System.err.println("stand-in: reply lost: " + ex.getMessage());
			}
		}
	}

	/** Adds the reply lines of one AT command; returns false for ERROR. */
	boolean atCommand(String name, String args, List<String> reply) throws IOException {
		String[] f = args.split(",", -1);
		switch (name) {
		case "VERSION":
			reply.add("+GW: VERSION," + VERSION);
			return true;
		case "VERBOSE":
			verbose = args.equals("ON");
			return args.equals("ON") || args.equals("OFF");
		case "DIND":
			return applicationCommand(f[0], f[1], reply);
		case "RDEV":
			for (Device device : devices) {
				reply.add("+GW: " + devices.indexOf(device) + "," + device.eui + "," + device.appKey + ","
						+ device.type + "," + device.rx2Frequency);
			}
			return true;
		case "SDEV": {
			Device device = findByEui(f[0]);
			if (device == null) {
				device = new Device();
				device.eui = f[0];
				devices.add(device);
			}
			device.appKey = f[1];
			device.type = f[2];
			device.rx2Frequency = f[3];
			return true;
		}
		case "DDEV":
			// The followers move down one index
			devices.remove(device(f[0]));
			return true;
		case "RDVAR":
			for (Device device : args.isEmpty() ? devices : List.of(device(f[0]))) {
				reply.add("+GW: " + devices.indexOf(device) + "," + device.eui + "," + device.address + ","
						+ device.nwkSKey + "," + device.appSKey + "," + device.devNonce + "," + device.uplinks + ","
						+ device.downlinks + "," + device.state + "," + device.downlinkAckTx + "," + device.frames.size());
			}
			return true;
		case "SDVAR": {
			// By EUI (empty key fields keep the keys) or by index, with downlinkAckTx last
			Device device = f[0].length() == 16 ? findByEui(f[0]) : device(f[0]);
			if (device == null) {
				return false;
			}
			device.nwkSKey = f[1].isEmpty() ? device.nwkSKey : f[1];
			device.appSKey = f[2].isEmpty() ? device.appSKey : f[2];
			device.devNonce = f[3];
			device.uplinks = Integer.parseInt(f[4]);
			device.downlinks = Integer.parseInt(f[5]);
			device.state = Integer.parseInt(f[6]);
			if (f.length > 7) {
				device.downlinkAckTx = Integer.parseInt(f[7]);
			}
			return true;
		}
		case "RDW": {
			Device device = device(f[0]);
			for (int slot = 0; slot < SLOTS; slot++) {
				if (slot < device.frames.size()) {
					Frame frame = device.frames.get(slot);
					reply.add("+GW: " + f[0] + "," + slot + "," + frame.port + "," + frame.mode + "," + frame.macClass + ","
							+ frame.payload);
				} else {
					reply.add("+GW: " + f[0] + "," + slot + ",EMPTY");
				}
			}
			return true;
		}
		case "SNDDW": {
			Device device = device(f[0]);
			if (device.frames.size() >= SLOTS || !f[2].matches("[0-9a-fA-F]*")) {
				return false;
			}
			Frame frame = new Frame();
			frame.port = f[1];
			frame.payload = f[2];
			frame.mode = f[3];
			frame.macClass = f[4];
			device.frames.add(frame);
			return true;
		}
		case "DDW": {
			Device device = device(f[0]);
			int slot = Integer.parseInt(f[1]);
			if (slot >= device.frames.size()) {
				return false;
			}
			device.frames.remove(slot);
			return true;
		}
		case "RDSTA": {
			Device device = device(f[0]);
			StringBuilder line = new StringBuilder("+GW: " + f[0] + "," + device.missedUplinks + "," + device.missedDownlinks);
			for (int count : device.channelFrames) {
				line.append(",").append(count);
			}
			reply.add(line.toString());
			if (f[1].equals("1")) {
				device.missedUplinks = 0;
				device.missedDownlinks = 0;
				Arrays.fill(device.channelFrames, 0);
			}
			return true;
		}
		default:
			return false;
		}
	}

	Device findByEui(String eui) {
		for (Device device : devices) {
			if (device.eui.equalsIgnoreCase(eui)) {
				return device;
			}
		}
		return null;
	}

	/** The device at an index; an unknown index throws, which answers ERROR. */
	Device device(String index) {
		return devices.get(Integer.parseInt(index));
	}

	/** AT+GW= DIND,<port>,<command><sub-command><arguments> */
	boolean applicationCommand(String port, String payload, List<String> reply) throws IOException {
		int command = Integer.parseInt(payload.substring(0, 2), 16);
		int sub = Integer.parseInt(payload.substring(2, 4), 16);
		String codes = payload.substring(0, 4);
		if (command == CMD_READ_FILE && sub == SUB_READ_FILE_MAC) {
			// 0000 padding, then the offset and length, each 16 bits LSB first
			int offset = int16(payload, 8);
			int length = int16(payload, 12);
			byte[] file = Files.readAllBytes(dir.resolve(CONFIG_FILE));
			int count = Math.max(0, Math.min(length, file.length - offset));
			reply.add("+DIND:" + port + "," + codes + lsb16(offset) + lsb16(count)
					+ toHex(Arrays.copyOfRange(file, Math.min(offset, file.length), Math.min(offset, file.length) + count)));
			return true;
		}
		if (command == CMD_WRITE_FILE && sub == SUB_WRITE_FILE_MAC) {
			int offset = int16(payload, 8);
			int length = int16(payload, 12);
			byte[] chunk = fromHex(payload.substring(16, 16 + 2 * length));
			byte[] file = Files.readAllBytes(dir.resolve(CONFIG_FILE));
			byte[] written = Arrays.copyOf(file, Math.max(file.length, offset + length));
			System.arraycopy(chunk, 0, written, offset, length);
			Files.write(dir.resolve(CONFIG_FILE), written);
			reply.add("+DIND:" + port + "," + codes + lsb16(offset) + lsb16(length));
			return true;
		}
		if (command == CMD_RESET && (sub == SUB_RESET_COLD || sub == SUB_RESET_FACTORY)) {
			if (sub == SUB_RESET_FACTORY) {
				factoryReset();
			}
			reply.add("+DIND:" + port + "," + codes);
			return true;
		}
		if (command == CMD_WRITE_FIRMWARE && sub == SUB_SET_FW_LENGTH) {
			firmwareLength = Long.parseLong(lsbFirst(payload.substring(4, 12)), 16);
			firmware = new ByteArrayOutputStream();
			nextSection = 0;
			return true;
		}
		if (command == CMD_WRITE_FIRMWARE && sub == SUB_WRITE_FW_SECTION) {
			// Sections must come in order and add up to the announced length; the whole image must
			// match the CRC of its header
			int section = int16(payload, 4);
			int length = int16(payload, 8);
			if (firmwareLength < 0 || section != nextSection || firmware.size() + length > firmwareLength) {
				return false;
			}
			byte[] data = fromHex(payload.substring(12, 12 + 2 * length));
			if (firmware.size() + length == firmwareLength) {
				ByteArrayOutputStream image = new ByteArrayOutputStream();
				image.write(firmware.toByteArray());
				image.write(data);
				if (!headerCrcMatches(image.toByteArray())) {
					return false;
				}
				Files.write(dir.resolve(FIRMWARE_FILE), image.toByteArray());
				firmwareLength = -1;
			}
			firmware.write(data);
			nextSection++;
			return true;
		}
		return false;
	}

	/** CRC-32 (little-endian at byte 296) of the unpadded length (at byte 300), both fields zeroed. */
	static boolean headerCrcMatches(byte[] image) {
		if (image.length < 304) {
			return false;
		}
		long unpadded = Long.parseLong(lsbFirst(toHex(Arrays.copyOfRange(image, 300, 304))), 16);
		long expected = Long.parseLong(lsbFirst(toHex(Arrays.copyOfRange(image, 296, 300))), 16);
		if (unpadded > image.length) {
			return false;
		}
		byte[] covered = Arrays.copyOf(image, (int) unpadded);
		Arrays.fill(covered, 296, Math.min(304, covered.length), (byte) 0);
		CRC32 crc = new CRC32();
		crc.update(covered);
		return crc.getValue() == expected;
	}

	/** ls, read <file> -b, rm <file>: the gateway's shell; its lines never start like AT replies. */
	void shellCommand(String[] words, List<String> reply) throws IOException {
		if (words[0].equals("ls")) {
			try (Stream<Path> files = Files.list(dir).sorted()) {
				for (Path file : (Iterable<Path>) files::iterator) {
					if (!file.getFileName().toString().startsWith(".")) {
						reply.add(file.getFileName() + " " + Files.size(file));
					}
				}
			}
		} else if (words[0].equals("read") && words.length == 3 && words[2].equals("-b")) {
			Path file = dir.resolve(words[1]).normalize();
			if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
				reply.add("No such file");
				return;
			}
			// A row of hex digits for each line of the file (its line end left out), at most 64 bytes
			byte[] content = Files.readAllBytes(file);
			int start = 0;
			for (int end = 0; end <= content.length; end++) {
				if (end == content.length || content[end] == '\n' || end - start == 64) {
					if (end > start) {
						reply.add(toHex(Arrays.copyOfRange(content, start, end)));
					}
					start = end < content.length && content[end] == '\n' ? end + 1 : end;
				}
			}
		} else if (words[0].equals("rm") && words.length == 2) {
			Path file = dir.resolve(words[1]).normalize();
			if (!file.startsWith(dir) || !Files.deleteIfExists(file)) {
				reply.add("No such file");
			}
		} else {
			reply.add("Unknown command");
		}
	}

	/** While verbose, every device sends an uplink, received on the next channel in turn. */
	synchronized void reportUplinks() {
		if (!verbose || lastPeer == null) {
			return;
		}
		try {
			byte[] config = Files.readAllBytes(dir.resolve(CONFIG_FILE));
			for (Device device : devices) {
				int channel = device.uplinks % 8;
				device.uplinks++;
				device.channelFrames[channel]++;
				// Radio receivers start at byte 352; each is 32 bytes, with its frequency first
				long frequency = Long.parseLong(lsbFirst(toHex(Arrays.copyOfRange(config, 352 + 32 * channel, 356 + 32 * channel))), 16);
				lastPeer.send(String.format(Locale.ROOT,
						"+RXPK: {\"tmst\":%d,\"chan\":%d,\"rfch\":0,\"freq\":%.6f,\"stat\":1,\"modu\":\"LORA\",\"deui\":\"%s\",\"fcnt\":%d,\"size\":0}",
						System.currentTimeMillis() & 0xFFFFFFFFL, channel, frequency / 1e6, device.eui, device.uplinks));
			}
		} catch (IOException ex) {
			System.err.println("stand-in: uplink report lost: " + ex.getMessage());
		}
	}

	static int int16(String hex, int offset) {
		return Integer.parseInt(lsbFirst(hex.substring(offset, offset + 4)), 16);
	}

	static String lsb16(int value) {
		return lsbFirst(String.format("%04X", value));
	}

	static String lsbFirst(String hex) {
		StringBuilder swapped = new StringBuilder();
		for (int i = hex.length(); i > 0; i -= 2) {
			swapped.append(hex, i - 2, i);
		}
		return swapped.toString();
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** Calls back each line of a byte stream; a CR or LF ends a line. */
	static void readLines(InputStream in, java.util.function.Consumer<String> lines) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == '\n' || b == '\r') {
				if (line.length() > 0) {
					lines.accept(line.toString());
				}
				line.setLength(0);
			} else {
				line.append((char) b);
			}
		}
	}

	void serveUdp(DatagramSocket socket) throws IOException {
		byte[] buffer = new byte[4096];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			SocketAddress sender = packet.getSocketAddress();
			Peer peer = answer -> {
				byte[] bytes = (answer + "\r\n").getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(bytes, bytes.length, sender));
			};
			// A datagram holds one or more lines; one with no line end is a line of its own
			String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
			for (String line : text.split("[\r\n]+")) {
				if (!line.isEmpty()) {
					handle(line, peer);
				}
			}
		}
	}

	void serveSerial(Path socketPath) throws IOException {
		Files.deleteIfExists(socketPath);
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(socketPath));
		while (true) {
			SocketChannel channel = server.accept();
			// Lines go out through a bounded queue, dropped when full, as a UART does when no one
			// reads the port, so that a closed port never blocks the gateway
			BlockingQueue<String> pending = new ArrayBlockingQueue<>(1000);
			Thread writer = new Thread(() -> {
				try {
					while (true) {
						ByteBuffer bytes = ByteBuffer.wrap((pending.take() + "\r\n").getBytes(StandardCharsets.US_ASCII));
						while (bytes.hasRemaining()) {
							channel.write(bytes);
						}
					}
				} catch (IOException | InterruptedException ex) {
					System.err.println("stand-in: serial line closed: " + ex.getMessage());
				}
			});
			writer.setDaemon(true);
			writer.start();
			new Thread(() -> {
				try (InputStream in = Channels.newInputStream(channel)) {
					readLines(in, line -> handle(line, pending::offer));
				} catch (IOException ex) {
					System.err.println("stand-in: serial line closed: " + ex.getMessage());
				}
			}).start();
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		GatewayStandIn gateway = new GatewayStandIn(Paths.get(options.getOrDefault("--data", "stubs")),
				Paths.get(options.getOrDefault("--dir", "gateway-state")).toAbsolutePath());
		if (options.containsKey("--serial")) {
			Path socketPath = Paths.get(options.get("--serial"));
			new Thread(() -> {
				try {
					gateway.serveSerial(socketPath);
				} catch (IOException ex) {
					ex.printStackTrace();
					System.exit(1);
				}
			}).start();
		}
		Thread uplinks = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(UPLINK_PERIOD_MS);
				} catch (InterruptedException ex) {
					return;
				}
				gateway.reportUplinks();
			}
		});
		uplinks.setDaemon(true);
		uplinks.start();
		DatagramSocket socket = new DatagramSocket(Integer.parseInt(options.getOrDefault("--udp", "2226")));
		System.out.println("stand-in ready");
		gateway.serveUdp(socket);
	}
}
