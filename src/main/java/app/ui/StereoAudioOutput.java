/*
 * A stereo variant of AudioOutput that replaces only render, writing a left and a right sample per
 * frame.
 */
package app.ui;

import hal8999.core.EmulatorConfig;

public final class StereoAudioOutput extends AudioOutput {
    //================================================================================
    // コンストラクタ
    //================================================================================

    StereoAudioOutput(EmulatorConfig config) {
        super(config);
    }

    @Override
    public final int render(int cycles) {
        // サウンド波形の生成
        int data;
        // The cycle stepping and clamping match the mono render, but each frame takes four bytes:
        // left high, left low, right high, right low. The base constructor sized buffer with a
        // 4-byte frame, and bufferLength advances only after both samples are stored.
        for (state += cycles; state >= sampleCycles; state -= sampleCycles, sampleCycles = cycleTable[cycleIndex], cycleIndex = ((cycleIndex + 1) % cycleTable.length)) {
            // 左チャンネルの波形データ
            data  = chip.mixLeft();

            // 波形データをバッファに格納
            if (data < -(Short.MAX_VALUE + 1)) {
                data = (Short.MAX_VALUE + 1);
            } else if (data > Short.MAX_VALUE) {
                data = Short.MAX_VALUE;
            }
            buffer[bufferLength]    = (byte)(data >>> 8);
            buffer[bufferLength +1] = (byte)(data);

            // 右チャンネルの波形データ
            data  = chip.mixRight();

            // 波形データをバッファに格納
            if (data < -(Short.MAX_VALUE + 1)) {
                data = (Short.MAX_VALUE + 1);
            } else if (data > Short.MAX_VALUE) {
                data = Short.MAX_VALUE;
            }
            buffer[bufferLength +2] = (byte)(data >>> 8);
            buffer[bufferLength +3] = (byte)(data);

            // バッファ書き込み位置更新
            bufferLength += 4;
        }
        // 処理サイクル数を返す
        return cycles;
    }
}
