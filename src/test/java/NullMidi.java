/*
 * Test-only MIDI output for a machine with no sound device: a synthesizer that takes every message
 * and plays nothing, offered to javax.sound.midi as the default one (pom.xml names it), so that
 * MicroEmulator's MIDI player can start as on a phone.
 */
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Provider listing a single device, described by INFO.
 */
public class NullMidi extends MidiDeviceProvider {
	/**
	 * The subclass is anonymous because the MidiDevice.Info constructor is protected; the provider
	 * and every Device return this same object.
	 */
	static final MidiDevice.Info INFO = new MidiDevice.Info("Null", "tests", "plays nothing", "1") {
	};

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	/**
	 * Hands out a new, closed Device for any info it is asked for, so callers never share the open
	 * flag.
	 */
	public MidiDevice getDevice(MidiDevice.Info info) {
		return new Device();
	}

	/**
	 * Acts as its own receiver, so every message sent to the synthesizer ends in send, which drops
	 * it.
	 */
	static class Device implements Synthesizer, Receiver {
		private boolean open;

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			// In javax.sound.midi, -1 marks a device that does not report a time position.
			return -1;
		}

		public int getMaxReceivers() {
			// In javax.sound.midi, -1 means no limit on receivers; getReceiver returns this same
			// object each time.
			return -1;
		}

		public int getMaxTransmitters() {
			// With no transmitters, getTransmitter throws and getTransmitters is empty.
			return 0;
		}

		public Receiver getReceiver() {
			return this;
		}

		public java.util.List getReceivers() {
			return java.util.Collections.singletonList(this);
		}

		public Transmitter getTransmitter() {
			throw new UnsupportedOperationException();
		}

		public java.util.List getTransmitters() {
			return java.util.Collections.EMPTY_LIST;
		}

		public void send(MidiMessage message, long timeStamp) {
		}

		public int getMaxPolyphony() {
			return 0;
		}

		public long getLatency() {
			return 0;
		}

		/**
		 * Without channels or voices, code that loops over them does nothing.
		 */
		public MidiChannel[] getChannels() {
			return new MidiChannel[0];
		}

		public VoiceStatus[] getVoiceStatus() {
			return new VoiceStatus[0];
		}

		public boolean isSoundbankSupported(Soundbank soundbank) {
			return false;
		}

		public boolean loadInstrument(Instrument instrument) {
			return false;
		}

		public void unloadInstrument(Instrument instrument) {
		}

		public boolean remapInstrument(Instrument from, Instrument to) {
			return false;
		}

		public Soundbank getDefaultSoundbank() {
			// No default soundbank, and every instrument load reports false.
			return null;
		}

		public Instrument[] getAvailableInstruments() {
			return new Instrument[0];
		}

		public Instrument[] getLoadedInstruments() {
			return new Instrument[0];
		}

		public boolean loadAllInstruments(Soundbank soundbank) {
			return false;
		}

		public void unloadAllInstruments(Soundbank soundbank) {
		}

		public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
			return false;
		}

		public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
		}
	}
}
