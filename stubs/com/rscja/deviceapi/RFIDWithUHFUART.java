// Stand-in for the handheld's UHF reader, a device that can't be had here. It works on a field of
// tags loaded at init() from the file that the system property uhf.tags names, a line a tag:
// EPC RSSI [TID] (a line starting with # is skipped). While it is off, every call fails.
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RFIDWithUHFUART {
    private static class Tag {
        String pc;
        String epc;
        final String rssi;
        final String tid;

        Tag(String epc, String rssi, String tid) {
            this.pc = String.format("%04X", (epc.length() / 4) << 11);
            this.epc = epc;
            this.rssi = rssi;
            this.tid = tid;
        }

        /** Bank 1 is the CRC word, the PC word, then the EPC words; bank 2 is the TID. */
        String bank(int bank) {
            return bank == 1 ? crc(pc + epc) + pc + epc : bank == 2 ? tid : null;
        }
    }

    private final List<Tag> field = new ArrayList<>();
    private final LinkedBlockingQueue<UHFTAGInfo> buffer = new LinkedBlockingQueue<>();
    private volatile boolean on;
    private volatile Thread inventory;
    private volatile IUHFInventoryCallback inventoryCallback;
    private int power = 30;
    private int frequencyMode;
    private int filterBank;
    private int filterBitPtr;
    private int filterBitCount;
    private String filterHex;

    public synchronized boolean init() {
        if (on) {
            return true;
        }
        field.clear();
        String file = System.getProperty("uhf.tags");
        try {
            for (String line : file == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(file))) {
                String[] p = line.trim().split("\\s+");
                if (p.length >= 2 && !p[0].startsWith("#")) {
                    field.add(new Tag(p[0].toUpperCase(), p[1], p.length > 2 ? p[2].toUpperCase() : null));
                }
            }
        } catch (IOException e) {
            return false;
        }
        filterBitCount = 0;
        on = true;
        return true;
    }

    public synchronized boolean free() {
        if (!on) {
            return false;
        }
        stopInventory();
        on = false;
        return true;
    }

    public synchronized boolean setPower(int power) {
        if (!on || power < 1 || power > 30) {
            return false;
        }
        this.power = power;
        return true;
    }

    public synchronized int getPower() {
        return on ? power : -1;
    }

    public synchronized boolean setFrequencyMode(int mode) {
        if (!on || mode < 0) {
            return false;
        }
        frequencyMode = mode;
        return true;
    }

    public synchronized int getFrequencyMode() {
        return on ? frequencyMode : -1;
    }

    /** Only tags whose bank bits match hex are read from now on; a bit count of 0 clears it. */
    public synchronized boolean setFilter(int bank, int bitPtr, int bitCount, String hex) {
        if (!on || bits(hex).length() < bitCount) {
            return false;
        }
        filterBank = bank;
        filterBitPtr = bitPtr;
        filterBitCount = bitCount;
        filterHex = hex;
        return true;
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) {
        inventoryCallback = callback;
    }

    /** Reads the field about every 100 ms into the inventory callback, or the buffer when none is set. */
    public synchronized boolean startInventoryTag() {
        if (!on || inventory != null) {
            return false;
        }
        buffer.clear();
        inventory = new Thread() {
            public void run() {
                while (inventory == this) {
                    for (UHFTAGInfo info : readField()) {
                        IUHFInventoryCallback callback = inventoryCallback;
                        if (callback != null) {
                            callback.callback(info);
                        } else {
                            buffer.offer(info);
                        }
                    }
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        inventory.start();
        return true;
    }

    public synchronized boolean stopInventory() {
        Thread running = inventory;
        inventory = null;
        if (running != null) {
            running.interrupt();
        }
        return on;
    }

    /** Like the device's serial read, an empty buffer takes a moment to answer null. */
    public UHFTAGInfo readTagFromBuffer() {
        try {
            return on ? buffer.poll(1, TimeUnit.MILLISECONDS) : null;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** Reads the words of the strongest tag in the field that passes the filter. */
    public synchronized String readData(String accessPwd, int bank, int wordPtr, int wordCount) {
        if (!on) {
            return null;
        }
        Tag strongest = null;
        for (Tag tag : field) {
            if (matches(tag, filterBank, filterBitPtr, filterBitCount, filterHex)
                    && (strongest == null || Double.parseDouble(tag.rssi) > Double.parseDouble(strongest.rssi))) {
                strongest = tag;
            }
        }
        String data = strongest == null ? null : strongest.bank(bank);
        if (data == null || data.length() < (wordPtr + wordCount) * 4) {
            return null;
        }
        return data.substring(wordPtr * 4, (wordPtr + wordCount) * 4);
    }

    /** Writes the words into bank 1 of the first tag that the filter names. */
    public synchronized boolean writeData(String accessPwd, int filterBank, int filterBitPtr, int filterBitCount,
                                          String filterHex, int bank, int wordPtr, int wordCount, String hex) {
        if (!on || bank != 1 || bits(hex).length() != wordCount * 16) {
            return false;
        }
        for (Tag tag : field) {
            String data = tag.bank(1);
            if (matches(tag, filterBank, filterBitPtr, filterBitCount, filterHex) && data.length() >= (wordPtr + wordCount) * 4) {
                data = data.substring(0, wordPtr * 4) + hex.toUpperCase() + data.substring((wordPtr + wordCount) * 4);
                tag.pc = data.substring(4, 8);
                tag.epc = data.substring(8);
                return true;
            }
        }
        return false;
    }

    private synchronized List<UHFTAGInfo> readField() {
        List<UHFTAGInfo> read = new ArrayList<>();
        for (Tag tag : field) {
            if (matches(tag, filterBank, filterBitPtr, filterBitCount, filterHex)) {
                read.add(new UHFTAGInfo(tag.epc, tag.tid, null, tag.rssi));
            }
        }
        return read;
    }

    private static boolean matches(Tag tag, int bank, int bitPtr, int bitCount, String hex) {
        if (bitCount == 0) {
            return true;
        }
        String data = tag.bank(bank);
        String bits = data == null ? "" : bits(data);
        String wanted = bits(hex);
        return wanted.length() >= bitCount && bits.length() >= bitPtr + bitCount
                && bits.substring(bitPtr, bitPtr + bitCount).equals(wanted.substring(0, bitCount));
    }

    /** The hex as a string of 0 and 1, or empty when it isn't hex. */
    private static String bits(String hex) {
        StringBuilder bits = new StringBuilder();
        for (char c : hex.toCharArray()) {
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                return "";
            }
            bits.append(Integer.toBinaryString(digit | 16).substring(1));
        }
        return bits.toString();
    }

    /** The tag's stored CRC-16 over its PC and EPC words. */
    private static String crc(String hex) {
        int crc = 0xFFFF;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", ~crc & 0xFFFF);
    }
}
