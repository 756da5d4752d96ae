/*
 * Runs a USB Bluetooth dongle at the HCI level so that one game pad can connect to it, opens the
 * pad's control and interrupt L2CAP channels, and hands the finished link to the service.
 * startDongle finds the endpoints and probes the dongle, then launchServerThread starts a worker
 * thread; while a scan runs, that loop calls processHciEvent about once a millisecond. Each call
 * reads one HCI event from the first IN endpoint, sets bits in hciEventFlags and moves hciState
 * one step; from the connect-in state onward it also calls updateL2capState, which reads ACL data
 * from the second IN endpoint. HCI commands go out as USB control transfers, and L2CAP and HID
 * data go out as bulk transfers on the OUT endpoint. Only serverState and scanState are volatile
 * and are read across threads; the worker writes the protocol fields without locking.
 */
package com.jaltaro.usbjoy;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps all protocol state in plain int and byte fields. The HCI and L2CAP state machines advance
 * only when processHciEvent and updateL2capState are called repeatedly from the worker loop.
 */
public class Ps3BluetoothDongle {
    /**
     * Values for serverState. The worker loop keeps going only while serverState equals
     * SERVER_RUNNING.
     */
    static int SERVER_STOPPED = 0;
    static int SERVER_RUNNING = 1;
    static int SERVER_STARTING = 2;
    /**
     * Values for scanState. startScan sets STARTING, the worker moves it to RUNNING after a pause,
     * and stopScan or stopServer set it back to STOPPED.
     */
    static int SCAN_STOPPED = 10;
    static int SCAN_STARTING = 11;
    static int SCAN_RUNNING = 12;
    /**
     * connection and usbInterface must be set before startDongle, because findEndpoints and
     * verifyDongleReset use them directly.
     */
    UsbDeviceConnection connection;
    UsbDevice device;
    UsbInterface usbInterface;
    /**
     * Filled by findEndpoints. The first IN endpoint carries HCI events, the second IN endpoint
     * carries incoming ACL data, and OUT carries outgoing ACL frames.
     */
    UsbEndpoint usbEndpointIN, usbEndpointIN2, usbEndpointOUT;
    // set by the service; startDongle() finds its own endpoints
    UsbEndpoint inEndpoint, outEndpoint;
    int vendorId, productId;
    /**
     * Registered pad links, stored as UsbDeviceState. registerDevice adds them, removeDeadDevices
     * filters them, and the unplug path clears them.
     */
    Vector devices = new Vector();
    int pendingHandle = -1;
    int pendingLink = -1;
    /**
     * Values for channelMask. A completed connection sets CONTROL, L2CAP_C1 clears the mask, and
     * reaching L2CAP_READY sets READY.
     */
    byte CHANNEL_MASK_CONTROL = (byte) 4;
    byte CHANNEL_MASK_READY = (byte) 8;
    /**
     * Values for hciState. processHciEvent moves through them in this order and goes back to
     * HCI_STATE_RESET when the link drops.
     */
    int HCI_STATE_RESET = 0;
    int HCI_STATE_RESET_WAIT = 1;
    int HCI_STATE_BDADDR = 2;
    int HCI_STATE_BDNAME = 3;
    int HCI_STATE_CONNECT_IN = 4;
    int HCI_STATE_CONNECTED = 5;
    int HCI_STATE_L2CAP_INIT = 6;
    byte FLAG_1 = (byte) 1;
    byte FLAG_2 = (byte) 2;
    byte FLAG_4 = (byte) 4;
    byte REPORT_READY_BIT = (byte) 8;
    /**
     * HID transaction header bytes. sendInitController puts HID_SET_REPORT_HEADER first in its
     * payload.
     */
    byte HID_FEATURE_HEADER = (byte) 67;
    byte HID_GET_REPORT_HEADER = (byte) 82;
    byte HID_SET_REPORT_HEADER = (byte) 83;
    byte HID_OUTPUT_HEADER = (byte) -95;
    /**
     * Every HCI command built here is laid out as OCF byte, OGF byte, parameter length, then
     * parameters. processHciEvent matches the same two bytes at buf[3] and buf[4] to identify
     * which opcode a Command Complete event answers.
     */
    byte HCI_OGF_LINK_CONTROL = (byte) 4;
    byte DATA_FLAG_8 = (byte) 8;
    byte HCI_OGF_CONTROL = (byte) 12;
    byte HCI_OGF_INFO = (byte) 16;
    byte ACCEPT_CONN_OCF = (byte) 9;
    byte CHANGE_CONN_OCF = (byte) 15;
    byte RESET_OCF = (byte) 3;
    byte READ_BD_ADDR_OCF = (byte) 9;
    byte READ_LOCAL_NAME_OCF = (byte) 20;
    byte WRITE_CONN_ACCEPT_OCF = (byte) 22;
    byte WRITE_SCAN_ENABLE_OCF = (byte) 26;
    /**
     * HCI event codes, compared against the first byte of each event read from usbEndpointIN.
     */
    byte EVT_CONNECT_COMPLETE = (byte) 3;
    byte EVT_CONNECT_REQUEST = (byte) 4;
    byte EVT_DISCONN_COMPLETE = (byte) 5;
    byte EVT_QOS_SETUP_COMPLETE = (byte) 13;
    byte EVT_COMMAND_COMPLETE = (byte) 14;
    byte EVT_COMMAND_STATUS = (byte) 15;
    byte EVT_ROLE_CHANGE = (byte) 18;
    byte EVT_NUM_COMPLETED_PKTS = (byte) 19;
    byte EVT_CONN_TYPE_CHANGED = (byte) 29;
    byte EVT_PAGE_SCAN_REP_CHANGED = (byte) 32;
    /**
     * Bits of hciEventFlags. processHciEvent sets them from incoming events, and the hciState
     * steps test them.
     */
    byte CMD_DONE_BIT = (byte) 1;
    byte CMD_STATUS_BIT = (byte) 2;
    byte CONNECTED_BIT = (byte) 4;
    byte DISCONNECTED_BIT = (byte) 8;
    byte PS_REMOTE_CONNECTED_BIT = (byte) 16;
    byte NO_PARAM = (byte) 0;
    byte SCAN_INQUIRY = (byte) 1;
    byte SCAN_PAGE = (byte) 2;
    byte SCAN_INQUIRY_AND_PAGE = (byte) 3;
    /**
     * PSMs accepted in an L2CAP connection request. A request for any other PSM gets no reply and
     * sets no flag.
     */
    byte PSM_CONTROL = (byte) 17;
    byte PSM_INTERRUPT = (byte) 19;
    /**
     * Values for l2capState. updateL2capState advances through them in order: control channel (C),
     * interrupt channel (I), HID setup (S), then READY.
     */
    int L2CAP_NONE = 0;
    int L2CAP_C1 = 1;
    int L2CAP_C1_DONE = 2;
    int L2CAP_C2 = 3;
    int L2CAP_C3 = 4;
    int L2CAP_I1 = 5;
    int L2CAP_I2 = 6;
    int L2CAP_I3 = 7;
    int L2CAP_S1 = 8;
    int L2CAP_S = 9;
    int L2CAP_READY = 10;
    int L2CAP_DISCONNECT = 11;
    /**
     * Bits of l2capFlags. The low four bits track the control channel and the high four track the
     * interrupt channel, each as connected, requested, configured and disconnect.
     */
    byte CONTROL_CONNECTED_BIT = (byte) 1;
    byte CONTROL_REQUESTED_BIT = (byte) 2;
    byte CONTROL_CONFIGURED_BIT = (byte) 4;
    byte CONTROL_DISCONNECT_BIT = (byte) 8;
    byte INTERRUPT_CONNECTED_BIT = (byte) 16;
    byte INTERRUPT_REQUESTED_BIT = (byte) 32;
    byte INTERRUPT_CONFIGURED_BIT = (byte) 64;
    /**
     * As a byte this is -128. ORing it into the int l2capFlags sign-extends it and sets every bit
     * from 7 upward. The later mask test still matches, because both sides of the comparison use
     * the same -128.
     */
    byte INTERRUPT_DISCONNECT_BIT = Byte.MIN_VALUE;
    /**
     * L2CAP signalling command codes, read from aux[8] of an ACL packet on channel 1.
     */
    byte CMD_COMMAND_REJECT = (byte) 1;
    byte CMD_CONNECTION_REQUEST = (byte) 2;
    byte CMD_CONNECTION_RESPONSE = (byte) 3;
    byte CMD_CONFIG_REQUEST = (byte) 4;
    byte CMD_CONFIG_RESPONSE = (byte) 5;
    byte CMD_DISCONNECT_REQUEST = (byte) 6;
    byte CMD_DISCONNECT_RESPONSE = (byte) 7;
    /**
     * Size of every transfer buffer. Outgoing frames put 8 header bytes before the payload, so a
     * payload longer than 56 bytes makes the copy loop throw ArrayIndexOutOfBoundsException.
     */
    int BUFFER_SIZE = 64;
    int hciState = HCI_STATE_RESET;
    int hciEventFlags = 0;
    /**
     * The 12-bit ACL handle taken from a successful Connect Complete event. Outgoing ACL headers
     * use it, and incoming ACL packets are filtered by it.
     */
    int connectionHandle = 0;
    int l2capState = L2CAP_NONE;
    int UNUSED_STATE = 1;
    /**
     * Local channel ids 64 and 65 are what this side gives the pad. controlCid and interruptCid
     * hold the pad's own channel ids, kept as single bytes, so only their low 8 bits survive.
     */
    byte CID_CONTROL_LOCAL = (byte) 64;
    byte CID_INTERRUPT_LOCAL = (byte) 65;
    byte controlCid = (byte) 0;
    byte interruptCid = (byte) 0;
    /**
     * REPORT_READY_BIT is set when a HID success handshake arrives on the control channel.
     * sendAclPacket clears it, so L2CAP_S only counts a handshake that arrives after the latest
     * send.
     */
    int hidStatus = 0;
    int channelMask = 0;
    int l2capFlags = 0;
    /**
     * Set only by a successful startDongle. startScan and ensureServerRunning do nothing while it
     * is false.
     */
    public boolean dongleReady = false;

    /**
     * Filled from the Read Local Name reply, or set to "Unknown" when that name is empty.
     */
    public String deviceName = "";
    /**
     * remoteAddress keeps the Connect Request address bytes in the order they were received, and
     * remoteAddressText prints them colon-separated in that same order. dongleAddress is stored
     * reversed.
     */
    public byte[] remoteAddress = new byte[6];
    public String remoteAddressText = "";
    public byte[] dongleAddress = new byte[6];

    /**
     * The only fields shared between the caller's thread and the worker with visibility
     * guarantees.
     */
    volatile int serverState = SERVER_STOPPED;
    volatile int scanState = SCAN_STOPPED;

    /**
     * stateTicks counts processHciEvent calls spent in the reset states. receiveFailures and
     * lastFailTime drive the unplug check.
     */
    int stateTicks = 0;
    int receiveFailures = 0;
    long lastFailTime = System.currentTimeMillis();

    USBJoyService service;


    public Ps3BluetoothDongle(USBJoyService service) {
        this.service = service;
    }

    /**
     * Clears CMD_DONE_BIT before sending, so that only a Command Complete arriving afterwards can
     * set it again. processHciEvent passes SCAN_PAGE, which enables page scan only.
     */
    private boolean sendWriteScanEnable(byte scanEnable) {
        // CMD_DONE_BIT ^ -1 is the bitwise NOT of the bit, so this clears that one bit and keeps
        // the others.
        hciEventFlags &= CMD_DONE_BIT ^ -1;
        byte[] buf = new byte[4];
        buf[0] = WRITE_SCAN_ENABLE_OCF;
        buf[1] = HCI_OGF_CONTROL;
        buf[2] = 1;
        buf[3] = scanEnable;
        return sendControlRequest(4, buf);
    }

    // L2CAP configuration response (id) to the pad's channel: no flags, success
    private boolean sendL2capConfigResponse(byte id, byte channel) {
        byte[] buf = new byte[10];
        buf[0] = CMD_CONFIG_RESPONSE;
        buf[1] = id;
        buf[2] = 6;
        // Bytes 2-3 hold the length 6, which counts bytes 4 to 9. The flags and result fields stay
        // zero from array initialisation.
        buf[4] = (byte) (channel & 255);
        buf[5] = (byte) (channel >> 8);
        return sendAclData(buf, 10);
    }

    // L2CAP connection response (id): the local channel for the pad's channel, success
    private boolean sendL2capConnectionResponse(byte id, byte localChannel, byte padChannel) {
        // The length 8 covers the two channel ids and the result and status fields. Bytes 8 to 11
        // stay zero.
        byte[] buf = new byte[12];
        buf[0] = CMD_CONNECTION_RESPONSE;
        buf[1] = id;
        buf[2] = 8;
        buf[4] = (byte) (localChannel & 255);
        buf[5] = (byte) (localChannel >> 8);
        buf[6] = (byte) (padChannel & 255);
        buf[7] = (byte) (padChannel >> 8);
        return sendAclData(buf, 12);
    }

    /**
     * Wraps a payload in an ACL header and an L2CAP basic header addressed to controlCid, then
     * sends it with a 1 ms timeout. Example: size 6 gives an ACL length of 10, an L2CAP length of
     * 6, and 14 bytes written. It returns true whatever bulkTransfer reports.
     */
    private boolean sendAclPacket(byte connHandle, byte[] buf, int size) {
        byte[] temp = new byte[BUFFER_SIZE];
        temp[0] = (byte) (connHandle & 255);
        // 32 (0x20) sets the packet-boundary bits in the high nibble of the ACL header's second
        // byte.
        temp[1] = (byte) (32 | (((connHandle & 255) >> 8) & 15));
        temp[2] = (byte) ((size + 4) & 255);
        temp[3] = (byte) ((size + 4) >> 8);
        temp[4] = (byte) (size & 255);
        temp[5] = (byte) (size >> 8);
        temp[6] = (byte) (controlCid & 255);
        temp[7] = (byte) (controlCid >> 8);
        for (int i = 0; i < size; i++) {
            temp[i + 8] = buf[i];
        }
        // Clearing this bit means the L2CAP_S state waits for a handshake that comes after this
        // packet.
        hidStatus &= REPORT_READY_BIT ^ -1;
        connection.bulkTransfer(usbEndpointOUT, temp, size + 8, 1);
        return true;
    }

    /**
     * Sends an HCI command as a host-to-device class control request, with a 1 ms timeout.
     * Exceptions are caught and true is always returned, so no caller can tell whether the command
     * was delivered.
     */
    private boolean sendControlRequest(int size, byte[] buf) {
        try {
            connection.controlTransfer(32, 0, 512, 0, buf, size, 1);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Accept Connection Request takes 7 parameter bytes: the six address bytes copied as received,
     * then a role byte of 1. Clearing PS_REMOTE_CONNECTED_BIT first means a later Connect Request
     * has to set it again.
     */
    private boolean sendAcceptConnection(byte[] addr) {
        byte[] buf = new byte[10];
        hciEventFlags &= PS_REMOTE_CONNECTED_BIT ^ -1;

        buf[0] = ACCEPT_CONN_OCF;
        buf[1] = HCI_OGF_LINK_CONTROL;
        buf[2] = 7;
        buf[3] = addr[0];
        buf[4] = addr[1];
        buf[5] = addr[2];
        buf[6] = addr[3];
        buf[7] = addr[4];
        buf[8] = addr[5];
        buf[9] = 1;

        return sendControlRequest(10, buf);
    }

    /**
     * Same framing as sendAclPacket, but it uses the stored connectionHandle and channel id 1.
     * Channel 1 is the L2CAP signalling channel, which every send…Response and
     * sendL2capConfigRequest use.
     */
    private boolean sendAclData(byte[] buf, int length) {
        byte[] temp = new byte[BUFFER_SIZE];
        temp[0] = (byte) (connectionHandle & 255);
        temp[1] = (byte) (32 | ((connectionHandle >> 8) & 15));
        temp[2] = (byte) ((length + 4) & 255);
        temp[3] = (byte) ((length + 4) >> 8);
        temp[4] = (byte) (length & 255);
        temp[5] = (byte) (length >> 8);
        temp[6] = (byte) 1;
        temp[7] = (byte) 0;
        for (int i = 0; i < length; i++) {
            temp[i + 8] = buf[i];
        }

        connection.bulkTransfer(usbEndpointOUT, temp, length + 8, 1);
        return true;
    }

    // L2CAP configuration request to the pad's channel, with the MTU option (672)
    private boolean sendL2capConfigRequest(byte channel) {
        byte[] buf = new byte[12];
        buf[0] = CMD_CONFIG_REQUEST;
        // The identifier is always 1. The length 8 covers the destination CID (2 bytes), the flags
        // (2 bytes) and one option made of type 1, length 2 and a two-byte value.
        buf[1] = 1;
        buf[2] = 8;
        buf[4] = (byte) (channel & 255);
        buf[5] = (byte) (channel >> 8);
        buf[8] = 1;
        buf[9] = 2;
        buf[10] = (byte) 0xA0;
        buf[11] = 2;
        return sendAclData(buf, 12);
    }

    /**
     * Echoes the request id. It puts padChannel in bytes 4-5 and localChannel in bytes 6-7, with
     * the length 4 covering those four bytes.
     */
    private boolean sendL2capDisconnectResponse(byte id, byte localChannel, byte padChannel) {
        byte[] buf = new byte[8];
        buf[0] = CMD_DISCONNECT_RESPONSE;
        buf[1] = id;
        buf[2] = 4;
        buf[3] = 0;
        buf[4] = (byte) (padChannel & 255);
        buf[5] = (byte) (padChannel >> 8);
        buf[6] = (byte) (localChannel & 255);
        buf[7] = (byte) (localChannel >> 8);
        return sendAclData(buf, 8);
    }

    /**
     * Returns false only when usbInterface is null. It returns true even if no IN or OUT endpoint
     * was found.
     */
    private boolean findEndpoints() {
        // USB Endpoints
        usbEndpointIN = null;
        usbEndpointIN2 = null;
        usbEndpointOUT = null;
        boolean ok = usbInterface != null;
        if (usbInterface != null) {
            for (int epIdx = 0; epIdx < usbInterface.getEndpointCount(); epIdx++) {
                Log.i("", "Endpoint: " + epIdx);
                UsbEndpoint endpoint = usbInterface.getEndpoint(epIdx);
                // The first IN endpoint becomes usbEndpointIN and every later IN endpoint
                // overwrites usbEndpointIN2. Likewise, the last OUT endpoint wins.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (usbEndpointIN == null) {
                        Log.i("", "usbEndpointIN: " + epIdx + " | " + endpoint);
                        usbEndpointIN = endpoint;
                    } else {
                        Log.i("", "usbEndpointIN2: " + epIdx + " | " + endpoint);
                        usbEndpointIN2 = endpoint;
                    }
                } else {
                    Log.i("", "usbEndpointOUT: " + epIdx + " | " + endpoint);
                    usbEndpointOUT = endpoint;
                }
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Drains any pending input with a 200 ms read, sends an empty class control request, then
     * reads again with a 1 s timeout. The dongle counts as ready when the first buffer byte is
     * non-zero. The buffer is reused, so a byte left by the first read also counts if the second
     * read returns nothing.
     */
    private boolean verifyDongleReset() {
        // Check dongle
        boolean ok = true;
        byte[] aux = new byte[0];
        ByteBuffer buf = ByteBuffer.allocate(BUFFER_SIZE);
        connection.bulkTransfer(usbEndpointIN, buf.array(), buf.array().length, 200);
        Log.i("", "USB BT Stick <=  IN : " + ByteUtils.toHexString(buf.array()));
        Log.i("", "USB BT Stick  =>  OUT : " + ByteUtils.toHexString(aux));
        connection.controlTransfer(32, 0, 512, 0, aux, aux.length, 1000);
        connection.bulkTransfer(usbEndpointIN, buf.array(), buf.array().length, 1000);
        Log.i("", "USB BT Stick  <=  IN : " + ByteUtils.toHexString(buf.array()));
        if (buf.array()[0] == 0) {
            Log.i("", "USB BT Dongle Reset FALSE - END");
            ok = false;
        }
        return ok;
    }

    /**
     * Records the finished link with fixed vendor and product ids and the data endpoints
     * usbEndpointIN2 and usbEndpointOUT. It then asks the service for a channel and calls
     * stopScan, which stops the worker's HCI polling.
     */
    private void registerDevice() {
        UsbDeviceState group = new UsbDeviceState("", remoteAddressText);
        group.vendorId = 1356;
        group.productId = 619;
        group.device = device;
        group.usbInterface = usbInterface;
        group.connection = connection;
        group.inEndpoint = usbEndpointIN2;
        group.outEndpoint = usbEndpointOUT;
        // The cast keeps only the low 8 bits of the handle. For example, 0x10B is stored as 0x0B.
        group.connectionHandle = (byte) connectionHandle;
        Log.i("", "Connecting PS3 CTRL Wireless to " + group.address + " (HCI-Handle: " + connectionHandle + ")");
        devices.add(group);
        service.createPs3BluetoothChannel(group);
        stopScan();
    }

    /**
     * Entries whose connected flag is false are offered to service.createPs3BluetoothChannel again
     * and kept only when it returns a non-null channel. Entries whose connected flag is true are
     * dropped. The vector is then rebuilt from the kept entries.
     */
    private void removeDeadDevices() {
        int i;
        ArrayList aliveDevices = new ArrayList();
        JoystickThread channel = null;
        Log.i("", "Bluetooth deleteDeadDevices...");
        for (i = 0; i < devices.size(); i++) {
            Log.i("", "Device Dead State: " + ((UsbDeviceState) devices.elementAt(i)).connected);
            if (!((UsbDeviceState) devices.elementAt(i)).connected) {
                Log.i("", "Device not Dead: " + ((UsbDeviceState) devices.get(i)).vendorName);
                channel = service.createPs3BluetoothChannel((UsbDeviceState) devices.get(i));
            } else {
                Log.i("", "Delete Device: " + ((UsbDeviceState) devices.get(i)).vendorName);
                channel = null;
            }
            if (channel != null) {
                aliveDevices.add(devices.get(i));
            }
        }
        devices.clear();
        for (i = 0; i < aliveDevices.size(); i++) {
            devices.add(aliveDevices.get(i));
        }
    }

    /**
     * One poll step. It reads at most one HCI event (64 bytes, 50 ms timeout), decodes it into
     * flags and fields, then runs one step of the hciState machine.
     */
    private void processHciEvent() {
        byte[] buf = new byte[BUFFER_SIZE];
        int receive = connection.bulkTransfer(usbEndpointIN, buf, BUFFER_SIZE, 50);
        if (receive > 0) {
            Log.i("", "**** HCI event = " + ByteUtils.toHexString(buf[0]));
            try {
                int addressIndex;
                if (buf[0] == EVT_COMMAND_COMPLETE) {
                    // HCI Command Complete
                    if (buf[3] == READ_BD_ADDR_OCF && buf[4] == HCI_OGF_INFO) {
                        addressIndex = 0;
                        for (int i = 11; i > 5; i--) {
                            dongleAddress[addressIndex] = buf[i];
                            addressIndex++;
                        }

                        String addressText = "";
                        for (int i = 0; i < 6; i++) {
                            addressText += ByteUtils.toHexString(dongleAddress[i]);
                            if (i < 5) {
                                addressText += ":";
                            }
                        }
                        service.setDongleAddress(addressText);
                        Log.i("", "**** BD_PS3_DONGLE_ADDR: " + service.getDongleAddress());
                    } else if (buf[3] != READ_LOCAL_NAME_OCF || buf[4] != HCI_OGF_CONTROL) {
                    } else {
                        deviceName = "";
                        // The name is read from byte 6 up to the first zero. Because the buffer is
                        // 64 bytes, at most 28 characters are read, and each byte is cast straight
                        // to a char.
                        for (int i = 6; i < 34; i++) {
                            if (buf[i] == (byte) 0) {
                                break;
                            }
                            deviceName += (char) buf[i];
                        }
                        if (deviceName.length() == 0) {
                            deviceName = "Unknown";
                        }
                        Log.i("", "**** BD_NAME: " + deviceName);
                    }
                    // Any Command Complete sets this bit, whatever its opcode.
                    // HCI_STATE_RESET_WAIT depends on this to detect the reply to the reset.
                    hciEventFlags |= CMD_DONE_BIT;
                    Log.i("", "**** HCI_EVENT_COMMAND_COMPLETE (Command OK = " + ByteUtils.toHexString(buf[3]) + ", Returned = " + ByteUtils.toHexString(buf[5]) + ")");
                } else if (buf[0] == EVT_COMMAND_STATUS) {
                    // The status byte is buf[2]. Only a status of 1 is logged as a failure, and
                    // the flag is set either way.
                    hciEventFlags |= CMD_STATUS_BIT;
                    if (buf[2] == (byte) 1) {
                        Log.i("", "**** HCI Command Failed (Status = " + ByteUtils.toHexString(buf[2]) + ", Command_OpCode(OGF) = " + ByteUtils.toHexString((byte) ((buf[5] & 252) >> 2)) + ", Command_OpCode(OCF) = " + ByteUtils.toHexString((byte) (buf[5] & 3)) + " " + ByteUtils.toHexString(buf[4]) + ") ");
                    }
                } else if (buf[0] == EVT_CONNECT_COMPLETE) {
                    if (buf[2] == (byte) 0) {
                        // Builds the 12-bit handle from the low byte and the low nibble of the
                        // next byte. Example: buf[3] = 0x0B and buf[4] = 0x21 give 0x10B.
                        connectionHandle = (buf[3] & 255) | ((buf[4] & 15) << 8);
                        hciEventFlags |= CONNECTED_BIT;
                        Log.i("", "**** HCI_EVENT_CONNECT_COMPLETE");
                    } else {
                        Log.i("", "Error on Connect Complete = " + ByteUtils.toHexString(buf[2]));
                    }
                } else if (buf[0] == EVT_NUM_COMPLETED_PKTS) {
                    Log.i("", " **** HCI_EVENT_NUM_COMPLETED_PKT (Number_of_Handles = " + ByteUtils.toHexString(buf[2]) + ")");
                    // This loop only logs; the handles are not used.
                    for (int i = 0; i < buf[2]; i++) {
                        byte val = (byte) (buf[i + 3] | ((buf[i + 4] & 15) << 8));
                        Log.i("", " Connection_Handle = " + ByteUtils.toHexString(val));
                    }
                } else if (buf[0] == EVT_QOS_SETUP_COMPLETE) {
                    Log.i("", "**** HCI_EVENT_QOS_SETUP_COMPLETE");
                } else if (buf[0] == EVT_DISCONN_COMPLETE) {
                    hciEventFlags |= DISCONNECTED_BIT;
                    Log.i("", "**** HCI_EVENT_DISCONN_COMPLETE - HCI Disconnection Complete Event (Status = " + ByteUtils.toHexString(buf[2]) + ", Connection_Handle = " + ByteUtils.toHexString((byte) (buf[3] | ((buf[4] & 15) << 8))) + ", Reason = " + ByteUtils.toHexString(buf[5]) + ") ");
                } else if (buf[0] == EVT_CONNECT_REQUEST) {
                    // The pad's address is stored byte for byte from offset 2. The state machine
                    // answers it in HCI_STATE_CONNECT_IN.
                    hciEventFlags |= PS_REMOTE_CONNECTED_BIT;
                    String addressText = "";
                    for (int i = 0; i < 6; i++) {
                        remoteAddress[i] = buf[i + 2];
                        addressText += ByteUtils.toHexString(remoteAddress[i]);
                        if (i < 5) {
                            addressText += ":";
                        }
                    }
                    remoteAddressText = addressText;
                    Log.i("", "**** HCI_EVENT_CONNECT_REQUEST - Connection Requested by BD_ADDR: " + addressText + " (LINK: " + ByteUtils.toHexString(buf[11]) + ")");
                } else if (buf[0] == EVT_ROLE_CHANGE) {
                    String addressText = "";
                    for (int i = 0; i < 6; i++) {
                        addressText += ByteUtils.toHexString(buf[i + 3]);
                        if (i < 5) {
                            addressText += ":";
                        }
                    }
                    Log.i("", "**** HCI_EVENT_ROLE_CHANGED - Role Change STATUS: " + ByteUtils.toHexString(buf[2]) + " (BD_ADDR: " + addressText + ", ROLE: " + ByteUtils.toHexString(buf[9]) + ") ");
                } else if (buf[0] == EVT_CONN_TYPE_CHANGED) {
                    Log.i("", "**** HCI_EVENT_CHANGED_CONNECTION_TYPE - Packet Type Changed STATUS: " + ByteUtils.toHexString(buf[2]) + " (TYPE: " + ByteUtils.toHexString((byte) (buf[5] | (buf[6] << 8))) + ")");
                } else if (buf[0] == EVT_PAGE_SCAN_REP_CHANGED) {
                    Log.i("", " **** HCI_EVENT_PAGE_SR_CHANGED");
                } else {
                    Log.i("", "Unmanaged Event: " + ByteUtils.toHexString(buf[0]));
                }
            } catch (Exception e) {
            }
        } else if (receive == -1) {
            Log.i("", "receive: " + receive);
            receiveFailures++;
            if (receiveFailures > 30) {
                if (System.currentTimeMillis() - lastFailTime < 50) {
                    Log.i("", "USB BT PS3 Dongle unplugged!");
                    stopScan();
                    stopServer();
                    dongleReady = false;
                    deviceName = "";
                    remoteAddress = new byte[6];
                    remoteAddressText = "";
                    dongleAddress = new byte[6];
                    devices.clear();
                    service.onDongleUnplugged();
                    // Returning here skips the state step, so nothing more is sent to the dongle.
                    return;
                } else {
                    lastFailTime = System.currentTimeMillis();
                    receiveFailures = 0;
                }
            }
        }

        // The reset is sent on the third call in this state, because stateTicks must exceed 2.
        // After a disconnect, stateTicks is preset to 2, so the reset goes out on the very next
        // call.
        if (hciState == HCI_STATE_RESET) {
            stateTicks++;
            if (stateTicks > 2) {
                Log.i("", "**** HCI STATE: HCI_RESET_STATE");
                sendHciReset();
                hciState = HCI_STATE_RESET_WAIT;
                stateTicks = 0;
            }
        } else if (hciState == HCI_STATE_RESET_WAIT) {
            stateTicks++;
            // sendHciReset cleared every flag, so CMD_DONE_BIT here can only come from a later
            // Command Complete. If tick 21 arrives in the same call as the reply, the timeout
            // check below still sends the machine back to HCI_STATE_RESET.
            if ((hciEventFlags & CMD_DONE_BIT) == CMD_DONE_BIT) {
                Log.i("", "**** HCI STATE: HCI_BDADDR_STATE");
                sendReadBdAddr();
                hciState = HCI_STATE_BDADDR;
            }
            if (stateTicks > 20) {
                Log.i("", "**** HCI STATE: HCI_INIT_STATE (No response to HCI Reset)");
                hciState = HCI_STATE_RESET;
                stateTicks = 0;
            }
        } else if (hciState == HCI_STATE_BDADDR) {
            Log.i("", "**** HCI STATE: HCI_BDNAME_STATE");
            sendReadLocalName();
            hciState = HCI_STATE_BDNAME;
            stateTicks = 0;
        } else if (hciState == HCI_STATE_BDNAME) {
            Log.i("", "**** HCI STATE: HCI_CONNECT_IN_STATE");
            sendWriteScanEnable(SCAN_PAGE);
            hciState = HCI_STATE_CONNECT_IN;
            stateTicks = 0;
        } else {
            if (hciState == HCI_STATE_CONNECT_IN) {
                // Waits for a Connect Request and then accepts it. updateL2capState already runs
                // here so that ACL data is read, but while l2capState is L2CAP_NONE it does not
                // step.
                if ((hciEventFlags & PS_REMOTE_CONNECTED_BIT) == PS_REMOTE_CONNECTED_BIT) {
                    Log.i("", "**** HCI STATE: HCI_CHANGE_CONNECTION (!!! PS Remote Connected !!!)");
                    sendAcceptConnection(remoteAddress);
                    hciState = HCI_STATE_CONNECTED;
                }
                if (l2capState != L2CAP_READY) {
                    updateL2capState();
                }
            } else if (hciState == HCI_STATE_CONNECTED) {
                // After Connect Complete, it sends the connection setup command and starts L2CAP
                // at C1. The updateL2capState call right below runs in this same call and, in C1,
                // sets channelMask and l2capFlags back to 0.
                if ((hciEventFlags & CONNECTED_BIT) == CONNECTED_BIT) {
                    Log.i("", "**** HCI STATE: HCI_CONNECTED_STATE / L2CAP_INIT_STATE");
                    sendConnectionSetup();
                    hciState = HCI_STATE_L2CAP_INIT;
                    l2capState = L2CAP_C1;
                    channelMask = CHANNEL_MASK_CONTROL;
                }
                if (l2capState != L2CAP_READY) {
                    updateL2capState();
                }
            } else if (hciState == HCI_STATE_L2CAP_INIT) {
                // DISCONNECTED_BIT comes either from an HCI Disconnection Complete or from the
                // L2CAP_DISCONNECT step. Either way the machine restarts at reset with no waiting
                // ticks.
                if ((hciEventFlags & DISCONNECTED_BIT) == DISCONNECTED_BIT) {
                    Log.i("", "**** HCI STATE: HCI_INIT_STATE / L2CAP_DOWN_STATE (PS Remote Disconnected)");
                    hciState = HCI_STATE_RESET;
                    stateTicks = 2;
                    l2capState = L2CAP_NONE;
                    channelMask &= CHANNEL_MASK_CONTROL ^ -1;
                }
                if (l2capState != L2CAP_READY) {
                    updateL2capState();
                }
            }
        }
    }

    /**
     * Clearing all flags here also drops stale connect and disconnect bits from an earlier link.
     */
    private boolean sendHciReset() {
        hciEventFlags = 0;
        byte[] buf = new byte[3];
        buf[0] = RESET_OCF;
        buf[1] = HCI_OGF_CONTROL;
        buf[2] = 0;
        return sendControlRequest(3, buf);
    }

    /**
     * Clears every flag so that CMD_DONE_BIT marks only this command's reply. The parameter length
     * is zero.
     */
    private boolean sendReadBdAddr() {
        hciEventFlags = 0;
        byte[] buf = new byte[3];
        buf[0] = READ_BD_ADDR_OCF;
        buf[1] = HCI_OGF_INFO;
        buf[2] = NO_PARAM;
        return sendControlRequest(3, buf);
    }

    private boolean sendReadLocalName() {
        hciEventFlags = 0;
        byte[] buf = new byte[3];
        buf[0] = READ_LOCAL_NAME_OCF;
        buf[1] = HCI_OGF_CONTROL;
        buf[2] = NO_PARAM;
        return sendControlRequest(3, buf);
    }

    /**
     * Clears only CMD_DONE_BIT. The four parameter bytes are the connection handle, low byte
     * first, followed by two fixed bytes.
     */
    private boolean sendConnectionSetup() {
        hciEventFlags &= CMD_DONE_BIT ^ -1;
        byte[] buf = new byte[7];
        buf[0] = CHANGE_CONN_OCF;
        buf[1] = HCI_OGF_LINK_CONTROL;
        buf[2] = 4;
        buf[3] = (byte) (connectionHandle & 255);
        buf[4] = (byte) (connectionHandle >> 8);
        buf[5] = (byte) 24;
        buf[6] = (byte) -52;
        return sendControlRequest(7, buf);
    }

    /**
     * Takes one state step based on the flags, then reads at most one ACL packet from
     * usbEndpointIN2 (10 ms timeout) and sets flags from it. Flags set by that read take effect on
     * the next call. Order: the pad connects its control channel, sends its config request, this
     * side sends its own config request and waits for the response, the same happens for the
     * interrupt channel, and then the HID init runs.
     */
    private void updateL2capState() {
        byte[] aux;
        if (l2capState != L2CAP_NONE) {
            if (l2capState == L2CAP_C1) {
                Log.i("", "");
                l2capFlags = 0;
                channelMask = 0;
                l2capState = L2CAP_C1_DONE;
            } else if (l2capState == L2CAP_C1_DONE) {
                Log.i("", "L2CAP STATE: L2CAP_C1 -> L2CAP_CONTROL_CONNECTING_STATE");
                if ((l2capFlags & CONTROL_CONNECTED_BIT) == CONTROL_CONNECTED_BIT) {
                    // Clears the configured bit so that only a config response arriving after the
                    // connection can advance L2CAP_C3.
                    l2capFlags &= CONTROL_CONFIGURED_BIT ^ -1;
                    l2capState = L2CAP_C2;
                }
            } else if (l2capState == L2CAP_C2) {
                Log.i("", "L2CAP STATE: L2CAP_C2 -> L2CAP_CONTROL_REQUEST_STATE");
                if ((l2capFlags & CONTROL_REQUESTED_BIT) == CONTROL_REQUESTED_BIT) {
                    // This side's config request goes out only after the pad's own config request
                    // has arrived and been answered by the reader below.
                    sendL2capConfigRequest(controlCid);
                    l2capState = L2CAP_C3;
                }
            } else if (l2capState == L2CAP_C3) {
                Log.i("", "L2CAP STATE: L2CAP_C3 -> L2CAP_CONTROL_CONFIGURING_STATE");
                if ((l2capFlags & CONTROL_CONFIGURED_BIT) == CONTROL_CONFIGURED_BIT) {
                    l2capState = L2CAP_I1;
                }
            } else if (l2capState == L2CAP_I1) {
                Log.i("", "L2CAP STATE: L2CAP_I1 -> L2CAP_INTERRUPT_CONNECTING_STATE");
                if ((l2capFlags & INTERRUPT_CONNECTED_BIT) == INTERRUPT_CONNECTED_BIT) {
                    l2capFlags &= INTERRUPT_CONFIGURED_BIT ^ -1;
                    l2capState = L2CAP_I2;
                }
            } else if (l2capState == L2CAP_I2) {
                Log.i("", "L2CAP STATE: L2CAP_I2 -> L2CAP_INTERRUPT_REQUEST_STATE");
                if ((l2capFlags & INTERRUPT_REQUESTED_BIT) == INTERRUPT_REQUESTED_BIT) {
                    sendL2capConfigRequest(interruptCid);
                    l2capState = L2CAP_I3;
                }
            } else if (l2capState == L2CAP_I3) {
                Log.i("", "L2CAP STATE: L2CAP_I3 -> L2CAP_INTERRUPT_CONFIGURING_STATE");
                if ((l2capFlags & INTERRUPT_CONFIGURED_BIT) == INTERRUPT_CONFIGURED_BIT) {
                    l2capState = L2CAP_S1;
                }
            } else if (l2capState == L2CAP_S1) {
                Log.i("", "");
                // Resets hidStatus before sending the init packet. sendAclPacket also clears
                // REPORT_READY_BIT.
                hidStatus = 0;
                sendInitController();
                l2capState = L2CAP_S;
            } else if (l2capState == L2CAP_S) {
                Log.i("", "L2CAP STATE: L2CAP_S -> L2CAP_REPORT_FEATURE_STATE");
                // Both callers skip updateL2capState once l2capState is L2CAP_READY, so
                // registerDevice runs once per time READY is reached.
                if ((hidStatus & REPORT_READY_BIT) == REPORT_READY_BIT) {
                    l2capState = L2CAP_READY;
                    channelMask = CHANNEL_MASK_READY;
                    registerDevice();
                }
            } else if (l2capState == L2CAP_READY) {
                Log.i("", "L2CAP STATE: L2CAP_READY_STATE");
                if ((l2capFlags & INTERRUPT_DISCONNECT_BIT) == INTERRUPT_DISCONNECT_BIT || (l2capFlags & CONTROL_DISCONNECT_BIT) == CONTROL_DISCONNECT_BIT) {
                    l2capState = L2CAP_DISCONNECT;
                    channelMask &= CHANNEL_MASK_READY ^ -1;
                }
            } else if (l2capState == L2CAP_DISCONNECT) {
                Log.i("", "L2CAP STATE: L2CAP_DISCONNECT_STATE");
                // Set on every call in this state. processHciEvent reacts to the bit in
                // HCI_STATE_L2CAP_INIT.
                hciEventFlags |= DISCONNECTED_BIT;
            }
        }
        aux = new byte[BUFFER_SIZE];
        int receive = connection.bulkTransfer(usbEndpointIN2, aux, BUFFER_SIZE, 10);
        // only ACL packets addressed to the current connection handle
        if (receive > 0 && ((aux[0] & 255) | (aux[1] << 8)) == (connectionHandle | 0x2000)) {
            // Bytes 6-7 are the L2CAP channel id. Channel 1 carries signalling commands, with the
            // code at aux[8] and the identifier at aux[9].
            int cid = aux[6] | (aux[7] << 8);
            if (cid == 1) {
                Log.i("", "<<<< L2CAP Signaling Command = " + ByteUtils.toHexString(aux[8]));
                if (aux[8] == CMD_COMMAND_REJECT) {
                    String con;
                    String stmp = ByteUtils.toHexString(aux[9]);
                    con = ByteUtils.toHexString((byte) (aux[12] | (aux[13] << 8)));
                    Log.i("", " L2CAP_CMD_COMMAND_REJECT (ID = " + stmp + ", Reason = " + con + ", DATA = " + ByteUtils.toHexString((byte) ((aux[15] << 8) | aux[14])) + ")");
                } else if (aux[8] == CMD_CONNECTION_REQUEST) {
                    Log.i("", " L2CAP_CMD_CONNECTION_REQUEST (ID = " + ByteUtils.toHexString(aux[9]) + "" + ByteUtils.toHexString((byte) (aux[12] | (aux[13] << 8))) + ", SCID = " + ByteUtils.toHexString((byte) (aux[14] | (aux[15] << 8))) + ")");
                    // Bytes 12-13 hold the requested PSM and bytes 14-15 the pad's source channel.
                    // The reply pairs the pad's channel with this side's fixed local channel.
                    if ((aux[12] | (aux[13] << 8)) == PSM_CONTROL) {
                        controlCid = (byte) (aux[14] | (aux[15] << 8));
                        sendL2capConnectionResponse(aux[9], CID_CONTROL_LOCAL, controlCid);
                        l2capFlags |= CONTROL_CONNECTED_BIT;
                    } else if ((aux[12] | (aux[13] << 8)) == PSM_INTERRUPT) {
                        interruptCid = (byte) (aux[14] | (aux[15] << 8));
                        sendL2capConnectionResponse(aux[9], CID_INTERRUPT_LOCAL, interruptCid);
                        l2capFlags |= INTERRUPT_CONNECTED_BIT;
                    }
                } else if (aux[8] == CMD_CONFIG_REQUEST) {
                    Log.i("", " L2CAP_CMD_CONFIG_REQUEST (Conf Request ID = " + ByteUtils.toHexString(aux[9]) + ", LEN = " + ByteUtils.toHexString((byte) (aux[10] | (aux[11] << 8))) + ", SCID = " + ByteUtils.toHexString((byte) (aux[12] | (aux[13] << 8))) + ", FLAG = " + ByteUtils.toHexString((byte) (aux[14] | (aux[15] << 8))) + ")");
                    // A config request whose destination is a local channel is answered to the
                    // pad's matching channel and marks that channel as requested.
                    if ((aux[12] | (aux[13] << 8)) == CID_CONTROL_LOCAL) {
                        l2capFlags |= CONTROL_REQUESTED_BIT;
                        sendL2capConfigResponse(aux[9], controlCid);
                    } else if ((aux[12] | (aux[13] << 8)) == CID_INTERRUPT_LOCAL) {
                        l2capFlags |= INTERRUPT_REQUESTED_BIT;
                        sendL2capConfigResponse(aux[9], interruptCid);
                    }
                } else if (aux[8] == CMD_CONFIG_RESPONSE) {
                    Log.i("", " L2CAP_CMD_CONFIG_RESPONSE (Conf Response ID = " + ByteUtils.toHexString(aux[9]) + ", LEN = " + ByteUtils.toHexString((byte) (aux[10] | (aux[11] << 8))) + ", SCID = " + ByteUtils.toHexString((byte) (aux[12] | (aux[13] << 8))) + ", FLAG = " + ByteUtils.toHexString((byte) (aux[14] | (aux[15] << 8))) + ", RESULT = " + ByteUtils.toHexString((byte) (aux[16] | (aux[17] << 8))) + ")");
                    // A config response naming a local channel marks it configured. Its result
                    // field is only logged.
                    if ((aux[12] | (aux[13] << 8)) == CID_CONTROL_LOCAL) {
                        l2capFlags |= CONTROL_CONFIGURED_BIT;
                    } else if ((aux[12] | (aux[13] << 8)) == CID_INTERRUPT_LOCAL) {
                        l2capFlags |= INTERRUPT_CONFIGURED_BIT;
                    }
                } else if (aux[8] == CMD_DISCONNECT_REQUEST) {
                    Log.i("", "L2CAP_CMD_DISCONNECT_REQUEST (Disconnect Req  SCID = " + ByteUtils.toHexString((byte) (aux[12] | (aux[13] << 8))) + ")");
                    // Sets the disconnect bit that L2CAP_READY checks, and answers the request
                    // with the same identifier.
                    if ((aux[12] | (aux[13] << 8)) == CID_CONTROL_LOCAL) {
                        l2capFlags |= CONTROL_DISCONNECT_BIT;
                        sendL2capDisconnectResponse(aux[9], CID_CONTROL_LOCAL, controlCid);
                    } else if ((aux[12] | (aux[13] << 8)) == CID_INTERRUPT_LOCAL) {
                        l2capFlags |= INTERRUPT_DISCONNECT_BIT;
                        sendL2capDisconnectResponse(aux[9], CID_INTERRUPT_LOCAL, interruptCid);
                    }
                }
            } else if (cid == CID_INTERRUPT_LOCAL) {
                Log.i("", "<<<< L2CAP interrupt_scid_ (interrupt_scid_  = " + ByteUtils.toHexString(CID_INTERRUPT_LOCAL) + ")");
            } else if (cid == CID_CONTROL_LOCAL && aux[8] == NO_PARAM) {
                Log.i("", "<<<< L2CAP HID_FLAG_COMMAND_SUCCESS");
                hidStatus |= REPORT_READY_BIT;
            }
        }
    }

    /**
     * Payload: the SET_REPORT header, initMarker, then the first configLength bytes of
     * configBytes. With the values below that is 6 bytes, sent on the control channel.
     */
    private boolean sendInitController() {
        Log.i("", "Init PS3 Controller");
        byte[] buf = new byte[(configLength + 2)];
        buf[0] = HID_SET_REPORT_HEADER;
        buf[1] = initMarker;
        for(int i=0; i<configLength; i++){
            buf[2+i]=configBytes[i];
        }
        return sendAclPacket((byte) connectionHandle, buf, 2 + configLength);
    }

    /**
     * Resets the dongle, then lets the worker loop end at its next check of serverState.
     */
    public void shutdown() {
        sendHciReset();
        stopServer();
    }

    /**
     * configLength must not exceed configBytes.length, or the copy in sendInitController throws.
     */
    byte[] configBytes = {(byte)66, (byte)3, (byte)0, (byte)0};
    byte initMarker = (byte)-12;
    byte configLength = (byte)4;

    /**
     * Sent whole by sendPlayerLed. Only index 11 is rewritten, and the new value stays in the
     * shared array for later sends.
     */
    byte[] hidReport = {(byte)82, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)2, (byte)-1, (byte)39, (byte)16, (byte)0, (byte)50, (byte)-1, (byte)39, (byte)16, (byte)0, (byte)50, (byte)-1, (byte)39, (byte)16, (byte)0, (byte)50, (byte)-1, (byte)39, (byte)16, (byte)0, (byte)50, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

    /**
     * Player 0 maps to 2, 1 to 4, 2 to 8, 3 to 16, and any other value to 1. Example: player 2
     * writes 8 into hidReport[11] and sends the report on the control channel.
     */
    boolean sendPlayerLed(byte handle, int player) {
        int led = 16;
        if(player == 3){
            led = 16;
        }else if(player == 2){
            led = 8;
        }else if(player == 1){
            led = 4;
        }else if(player == 0){
            led = 2;
        }else{
            led = 1;
        }
        hidReport[11] = (byte)led;
        return sendAclPacket(handle, hidReport, hidReport.length);
    }

    /**
     * Order matters: the endpoints must be found before verifyDongleReset can read usbEndpointIN.
     * On either failure the service announces it, false is returned and dongleReady stays false.
     */
    public boolean startDongle() {
        boolean result=false;
        dongleReady = false;
        if (!findEndpoints()) {
            Log.i("", "USB BT PS3 Endpoints failure");
            service.sayText("USB BT PS3 Dongle failure!");
        } else if (!verifyDongleReset()) {
            Log.i("", "USB BT PS3 Dongle can not start");
            service.sayText("USB BT PS3 Dongle failure!");
        } else {
            Log.i("", "USB BT PS3 Dongle Init OK");
            dongleReady = true;
            ensureServerRunning();
            result=true;
        }
        return result;
    }

    /**
     * Does nothing unless the dongle is ready and no scan is running. It prunes devices, makes
     * sure the worker exists, and sets STARTING; the worker does the rest.
     */
    public void startScan() {
        if (dongleReady && scanState != SCAN_RUNNING) {
            removeDeadDevices();
            if (serverState != SERVER_RUNNING) {
                ensureServerRunning();
            }
            Log.i("", "Start PS3 Scan");
            scanState = SCAN_STARTING;
        }
    }

    public void stopScan() {
        // The service is notified only when a running scan stops. The state becomes STOPPED in
        // every case, and the worker then just sleeps.
        if (scanState == SCAN_RUNNING) {
            service.notifyState();
        }
        Log.i("", "Stop PS3 Scan");
        scanState = SCAN_STOPPED;
    }

    public void ensureServerRunning() {
        // Starts the worker only once the dongle is ready and no worker is marked running.
        if (dongleReady && serverState != SERVER_RUNNING) {
            Log.i("", "Start PS3 Server");
            launchServerThread();
        }
    }

    /**
     * The worker sees SERVER_STOPPED at its next loop check, which can be up to 1.2 s later
     * because of its sleeps.
     */
    public void stopServer() {
        if (scanState == SCAN_RUNNING) {
            service.notifyState();
        }
        Log.i("", "Stop PS3 Server");
        scanState = SCAN_STOPPED;
        serverState = SERVER_STOPPED;
    }

    public void launchServerThread() {
        // Puts both state machines back at their start before the new thread runs. The thread is
        // given a WorkerRunnable wrapping this instance.
        if (serverState != SERVER_RUNNING) {
            serverState = SERVER_RUNNING;
            channelMask = 0;
            hciState = HCI_STATE_RESET;
            stateTicks = 0;
            l2capState = L2CAP_NONE;
            new Thread(new WorkerRunnable(this)).start();
        }
    }

    public void runServerLoop() {
        Log.i("", "Server is running!");
        long timeout = System.currentTimeMillis();
        try {
            // Each pass handles one scan state. STARTING pauses for 1.2 s, sets a 10 s deadline
            // and switches to RUNNING. RUNNING polls processHciEvent about every millisecond until
            // the deadline, then calls stopScan. Any other state sleeps 1 s.
            while (serverState == SERVER_RUNNING) {
                if (scanState == SCAN_STARTING) {
                    Thread.sleep(1200L);
                    timeout = System.currentTimeMillis();
                    timeout += 10000;
                    scanState = SCAN_RUNNING;
                    // Example: on a second scan after a pad reached L2CAP_READY, hciState jumps to
                    // CONNECT_IN to wait for a new Connect Request without resetting. After a
                    // fresh launch l2capState is L2CAP_NONE, so the full reset sequence runs.
                    if (l2capState != L2CAP_NONE) {
                        hciState = HCI_STATE_CONNECT_IN;
                    }
                    receiveFailures = 0;
                } else {
                    if (scanState == SCAN_RUNNING) {
                        if (timeout < System.currentTimeMillis()) {
                            stopScan();
                        } else {
                            Thread.sleep(1L);
                            processHciEvent();
                        }
                    } else {
                        Thread.sleep(1000L);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException during a sleep, ends the loop and
            // marks the server stopped.
            e.printStackTrace();
            serverState = SERVER_STOPPED;
        }
    }
}
