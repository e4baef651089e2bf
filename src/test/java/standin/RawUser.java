package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second user for the job tests: speaks the client's protocol over the stand-in's socket, and reads the
 * captcha answer from the stand-in's state where a person would read the picture.
 */
public final class RawUser {

	private final StandInServer server;
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
	private short seq;

	public RawUser(StandInServer server) throws IOException {
		this.server = server;
		socket = new Socket("127.0.0.1", server.socketPort());
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		// Queues every packet until the socket closes. await takes from this queue and drops the
		// packets it passes over.
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					received.add(Packet.read(in));
				}
			} catch (IOException e) {
				// closed
			}
		});
		// Daemon, so a user that is never closed does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** Registers (101, 102, 103) and logs in (200, 201, 202, 203), then asks for the contact list (400). */
	public RawUser registerAndLogIn(String name, String password) throws IOException {
		return registerAndLogIn(name, password, "");
	}

	/** The same, registering with a mobile number. */
	public RawUser registerAndLogIn(String name, String password, String mobile) throws IOException {
		Packet captcha = request(new Packet(101));
		String token = captcha.getStr(2);
		String answer = server.service().captchas.get(token);
		expect(request(new Packet(103).str(1, name).str(2, password).str(3, mobile).str(4, token).str(5, answer)), 1);
		Packet challenge = expect(request(new Packet(200).s(1, 1).b(2, 2).str(5, name).b(9, 1)), 201);
		// Challenge text plus the lower-cased password, hashed; the server compares this int.
		expect(request(new Packet(202).i(1, (challenge.getStr(1) + password.toLowerCase()).hashCode())), 203);
		request(new Packet(400));
		return this;
	}

	/** Sends a packet and returns the first packet that answers it (the same seq). */
	public Packet request(Packet p) throws IOException {
		send(p);
		return await(p.type, p.seq);
	}

	public void send(Packet p) throws IOException {
		// Each packet gets the next seq, so request can match its answer by seq alone.
		p.seq = ++seq;
		synchronized (out) {
			out.write(p.toBytes());
			out.flush();
		}
	}

	/** Waits up to 15 s for a packet of this type (any seq when seq is -1), dropping the others. */
	public Packet await(int type, int seq) throws IOException {
		// Polls in 100 ms steps, so the 15 s deadline is checked even when nothing arrives.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			try {
				Packet p = received.poll(100, TimeUnit.MILLISECONDS);
				// With a seq only the seq is compared, not the type, so an answer of any type
				// matches.
				if (p != null && (seq == -1 ? p.type == type : p.seq == seq)) {
					return p;
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		throw new IOException("no packet " + (seq == -1 ? "of type " + type : "answering " + type));
	}

	private static Packet expect(Packet p, int type) throws IOException {
		if (p.type != type) {
			throw new IOException("expected " + type + ", got " + p);
		}
		return p;
	}

	public void close() throws IOException {
		socket.close();
	}
}
