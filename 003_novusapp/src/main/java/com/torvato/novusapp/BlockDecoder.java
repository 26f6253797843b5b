package com.torvato.novusapp;

public final class BlockDecoder {

	public final void decodeSection(int section) {
		
		try {
			switch (section) {
				case 0:
					sectionStart = 0;
					sectionEnd = 256;
					blockType = 0;
				break;
				
				case 1:
					sectionStart = 256;
					sectionEnd = 512;
				break;
				
				case 2:
				case 3:
					return;
			}
			
			// blockSize is 0 on the first pass until the inner switch sets it, and the step then
			// uses the size of the block just done.
			for (; sectionStart < sectionEnd; sectionStart += blockSize) {
				// randomInt(1) is always 0, so the shift is always 12.
				bitShift = NovusCanvas.randomInt(1);
				blockType = NovusCanvas.randomInt(3);
				
				switch (blockType) {
					case 0:
					case 1:
						blockSize = 128;
						blockShift = 5;
					break;
					
					case 2:
						blockSize = 256;
						blockShift = 4;
					break;
				}
				
				for (blockIndex = 0; blockIndex < blockSize; blockIndex++) {
					// blockShift spreads the block across the 4096-entry sine table; 128 << 5 and
					// 256 << 4 both cover 4096 steps.
					coefficient = GameScreen.sinTable[blockIndex << blockShift & 4095];
					coefficient >>= 12 - bitShift;
					
					if (coefficient < 0) {
						coefficient = -coefficient;
					}
					
					if (coefficient == 0) {
						continue;
					}
					
					prevBit = GameScreen.getPixel(sectionStart + blockIndex, 0);
					
					for (bitIndex = 1; bitIndex < 511; bitIndex++) {
						
						// This check is always true inside the loop.
						if (bitIndex < 511) {
							curBit = GameScreen.getPixel(sectionStart + blockIndex, bitIndex);
							
							// On a transition from sky to terrain, carve a run as long as the coefficient
							if (curBit != prevBit && curBit == 0) {
								
								for (fillIndex = 0; fillIndex < coefficient; fillIndex++) {
									GameScreen.carveColumn(sectionStart + blockIndex, bitIndex, fillIndex
																+ bitIndex);
								}
								
								// Skips past the run just carved, plus two more cells, so the same
								// edge is not carved again.
								bitIndex += coefficient + 2;
							}
						}
						prevBit = curBit;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	int sectionEnd;
	static int sectionStart;
	int blockType;
	static int fillIndex;
	int blockSize;
	static int blockIndex;
	int bitShift;
	int blockShift;
	static int coefficient;
	int prevBit;
	static int bitIndex;
	int curBit;
}
