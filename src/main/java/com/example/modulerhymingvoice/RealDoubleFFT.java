package com.example.modulerhymingvoice;

/**
 * Forward FFT of a real sequence, in place and unnormalised, with the result packed the FFTPACK
 * way: x[0] = Re(0); for k = 1 .. n/2-1, x[2k-1] = Re(k) and x[2k] = Im(k); x[n-1] = Re(n/2),
 * where X(k) = sum_j x[j] * exp(-2*pi*i*j*k/n).
 * Worked out with a complex radix-2 FFT of the n points, so n must be a power of two (2048 here).
 */
public class RealDoubleFFT {
    private final int n;
    private final double[] cosTable;
    private final double[] sinTable;

    public RealDoubleFFT(int n) {
        // n & (n - 1) clears the lowest set bit, so it is 0 only for powers of two: 8 & 7 = 0, 12
        // & 11 = 8.
        if (n < 2 || (n & (n - 1)) != 0) {
            throw new IllegalArgumentException("n must be a power of two: " + n);
        }
        this.n = n;
        // 每个旋转因子直接由 cos/sin 求得，不用递推，误差不累积
        cosTable = new double[n / 2];
        sinTable = new double[n / 2];
        for (int k = 0; k < n / 2; k++) {
            double angle = 2 * Math.PI * k / n;
            cosTable[k] = Math.cos(angle);
            sinTable[k] = Math.sin(angle);
        }
    }

    public void ft(double[] x) {
        // New work arrays on every call; x must hold at least n values.
        double[] re = new double[n];
        double[] im = new double[n];
        // 位反转重排
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            // Integer.reverse flips all 32 bits, so shift the result down to the low bits. For n =
            // 8 (bits = 3), i = 1 (001) goes to 4 (100).
            re[Integer.reverse(i) >>> (32 - bits)] = x[i];
        }
        // 蝶形运算，w = exp(-2*pi*i*k/size)
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2;
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    double wr = cosTable[k * step];
                    // The negative sine gives exp(-i*angle), the forward transform's sign.
                    double wi = -sinTable[k * step];
                    int a = start + k;
                    int b = a + half;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    // re[b] and im[b] are set first because they need the old re[a] and im[a].
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        // 按 FFTPACK 格式写回
        x[0] = re[0];
        // For real input X(n-k) is the conjugate of X(k), and Im(0) and Im(n/2) are zero, so n
        // slots hold it all. For n = 4: x = [Re0, Re1, Im1, Re2].
        for (int k = 1; k < n / 2; k++) {
            x[2 * k - 1] = re[k];
            x[2 * k] = im[k];
        }
        x[n - 1] = re[n / 2];
    }
}
