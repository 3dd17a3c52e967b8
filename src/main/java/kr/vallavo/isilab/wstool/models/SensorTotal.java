/*
 * Collects timestamped sensor samples in growable parallel arrays: five groups (acc, mag, ori,
 * gyr, gra) hold a time plus x, y and z, and the pre group holds a time plus one value, each group
 * with its own count. Each add method writes at index count and, when the time array is full,
 * grows every array of its group by half. Getters return the backing arrays themselves, so callers
 * should read only the first getXxxSize() entries. The constructor and clear both go through init,
 * which allocates fresh arrays, zeroes the counts and turns every on-flag off.
 */
package kr.vallavo.isilab.wstool.models;

import java.util.Arrays;

public class SensorTotal {

	/**
	 * Starting length of every array; with growth by half it goes 10, 15, 22, 33 and so on.
	 */
	private static final int INIT_CAP = 10;

	// Acc멤버
	private long[] accT;
	/**
	 * Acc arrays are parallel: index i in accT, accX, accY and accZ is one sample, so all four
	 * must keep the same length.
	 */
	private float[] accX;
	private float[] accY;
	private float[] accZ;
	/**
	 * Number of valid acc samples, which is also the index the next addAcc writes to.
	 */
	private int accSize;

	// Mag멤버
	private long[] magT;
	private float[] magX;
	private float[] magY;
	private float[] magZ;
	/**
	 * Valid mag sample count; entries at or past it are zero padding or leftovers.
	 */
	private int magSize;

	// Ori멤버
	private long[] oriT;
	private float[] oriX;
	private float[] oriY;
	private float[] oriZ;
	/**
	 * Valid ori sample count and next write index.
	 */
	private int oriSize;
	
	// Gyr멤버
	private long[] gyrT;
	private float[] gyrX;
	private float[] gyrY;
	private float[] gyrZ;
	/**
	 * Valid gyr sample count and next write index.
	 */
	private int gyrSize;
	
	// Gravity멤버
	private long[] graT;
	private float[] graX;
	private float[] graY;
	private float[] graZ;
	/**
	 * Valid gra sample count and next write index.
	 */
	private int graSize;
	
	// Pressure멤버
	private long[] preT;
	private float[] preX;
	/**
	 * Valid pre sample count; preT and preX are the only pre arrays and share it.
	 */
	private int preSize;

	/**
	 * These flags are read and written only through their accessors and reset by init; no add
	 * method consults them, so samples are stored whatever a flag says.
	 */
	private boolean isOnPre;
	private boolean isOnGra;
	private boolean isOnGyr;
	private boolean isOnOri;
	private boolean isOnMag;
	private boolean isOnAcc;

	public SensorTotal() {
		init();
	}

	/**
	 * Arrays obtained from getters before the call keep their old contents, because init installs
	 * new arrays instead of clearing the old ones.
	 */
	public void clear(){
		init();
	}
	
	/**
	 * Allocates new INIT_CAP-length arrays for all six groups, sets every count to 0 and every
	 * on-flag to false.
	 */
	public void init() {
		accT = new long[INIT_CAP];
		accX = new float[INIT_CAP];
		accY = new float[INIT_CAP];
		accZ = new float[INIT_CAP];

		magT = new long[INIT_CAP];
		magX = new float[INIT_CAP];
		magY = new float[INIT_CAP];
		magZ = new float[INIT_CAP];

		oriT = new long[INIT_CAP];
		oriX = new float[INIT_CAP];
		oriY = new float[INIT_CAP];
		oriZ = new float[INIT_CAP];
		
		gyrT = new long[INIT_CAP];
		gyrX = new float[INIT_CAP];
		gyrY = new float[INIT_CAP];
		gyrZ = new float[INIT_CAP];
		
		graT = new long[INIT_CAP];
		graX = new float[INIT_CAP];
		graY = new float[INIT_CAP];
		graZ = new float[INIT_CAP];
		
		preT = new long[INIT_CAP];
		preX = new float[INIT_CAP];

		accSize = 0;
		magSize = 0;
		oriSize = 0;
		gyrSize = 0;
		graSize = 0;
		preSize = 0;
		
		isOnPre = false;
		isOnGra = false;
		isOnGyr = false;
		isOnOri = false;
		isOnMag = false;
		isOnAcc = false;
	}

	/**
	 * Appends one acc sample at index accSize, enlarging the four acc arrays first if needed.
	 */
	public void addAcc(long T, float x, float y, float z) {
		// Works on a local copy of the count and stores it back only after all four writes.
		int accSize = this.accSize;
		// data capacity 확장
		if (accSize == accT.length) {
			// Grows by half: a full array of 10 becomes 15, and one of 15 becomes 22; with length
			// 0 or 1 the new capacity equals the old one and the write below throws
			// ArrayIndexOutOfBoundsException.
			int newCapacity = accSize + (accSize >> 1);

			// Arrays.copyOf keeps the existing samples and pads the new slots with zeros.
			accT = Arrays.copyOf(accT, newCapacity);
			accX = Arrays.copyOf(accX, newCapacity);
			accY = Arrays.copyOf(accY, newCapacity);
			accZ = Arrays.copyOf(accZ, newCapacity);
		}

		accT[accSize] = T;
		accX[accSize] = x;
		accY[accSize] = y;
		accZ[accSize] = z;

		this.accSize = accSize + 1;
	}

	/**
	 * Same append-and-grow steps as addAcc, applied to the mag arrays and magSize.
	 */
	public void addMag(long T, float x, float y, float z) {
		int magSize = this.magSize;

		// data capacity 확장
		if (magSize == magT.length) {
			int newCapacity = magSize + (magSize >> 1);

			magT = Arrays.copyOf(magT, newCapacity);
			magX = Arrays.copyOf(magX, newCapacity);
			magY = Arrays.copyOf(magY, newCapacity);
			magZ = Arrays.copyOf(magZ, newCapacity);
		}

		magT[magSize] = T;
		magX[magSize] = x;
		magY[magSize] = y;
		magZ[magSize] = z;

		this.magSize = magSize + 1;
	}

	/**
	 * Appends an ori sample the same way, checking capacity on oriT only.
	 */
	public void addOri(long T, float x, float y, float z) {
		int oriSize = this.oriSize;
		// data capacity 확장
		if (oriSize == oriT.length) {
			int newCapacity = oriSize + (oriSize >> 1);
			oriT = Arrays.copyOf(oriT, newCapacity);
			oriX = Arrays.copyOf(oriX, newCapacity);
			oriY = Arrays.copyOf(oriY, newCapacity);
			oriZ = Arrays.copyOf(oriZ, newCapacity);
		}

		oriT[oriSize] = T;
		oriX[oriSize] = x;
		oriY[oriSize] = y;
		oriZ[oriSize] = z;

		this.oriSize = oriSize + 1;
	}
	
	/**
	 * Appends a gyr sample; a full gyr group of 22 grows to 33 before the write.
	 */
	public void addGyr(long T, float x, float y, float z) {
		int gyrSize = this.gyrSize;
		// data capacity 확장
		if (gyrSize == gyrT.length) {
			int newCapacity = gyrSize + (gyrSize >> 1);
			gyrT = Arrays.copyOf(gyrT, newCapacity);
			gyrX = Arrays.copyOf(gyrX, newCapacity);
			gyrY = Arrays.copyOf(gyrY, newCapacity);
			gyrZ = Arrays.copyOf(gyrZ, newCapacity);
		}

		gyrT[gyrSize] = T;
		gyrX[gyrSize] = x;
		gyrY[gyrSize] = y;
		gyrZ[gyrSize] = z;

		this.gyrSize = gyrSize + 1;
	}
	
	/**
	 * Appends a gra sample with the same growth rule, driven by graT's length.
	 */
	public void addGra(long T, float x, float y, float z) {
		int graSize = this.graSize;
		// data capacity 확장
		if (graSize == graT.length) {
			int newCapacity = graSize + (graSize >> 1);
			graT = Arrays.copyOf(graT, newCapacity);
			graX = Arrays.copyOf(graX, newCapacity);
			graY = Arrays.copyOf(graY, newCapacity);
			graZ = Arrays.copyOf(graZ, newCapacity);
		}

		graT[graSize] = T;
		graX[graSize] = x;
		graY[graSize] = y;
		graZ[graSize] = z;

		this.graSize = graSize + 1;
	}
	
	/**
	 * Pre samples carry a single value, so only preT and preX are grown and written.
	 */
	public void addPre(long T, float x) {
		int preSize = this.preSize;
		// data capacity 확장
		if (preSize == preT.length) {
			int newCapacity = preSize + (preSize >> 1);
			preT = Arrays.copyOf(preT, newCapacity);
			preX = Arrays.copyOf(preX, newCapacity);
		}

		preT[preSize] = T;
		preX[preSize] = x;

		this.preSize = preSize + 1;
	}
	
	/**
	 * Count of valid acc samples; use this, not getAccT().length, which is the capacity.
	 */
	public int getAccSize() {
		return accSize;
	}

	public int getMagSize() {
		return magSize;
	}

	public int getOriSize() {
		return oriSize;
	}
	
	public int getGyrSize() {
		return gyrSize;
	}
	
	public int getGraSize(){
		return graSize;
	}
	
	public int getPreSize(){
		return preSize;
	}
	
	public boolean isOnAcc() {
		return isOnAcc;
	}

	public boolean isOnMag() {
		return isOnMag;
	}

	public boolean isOnOri() {
		return isOnOri;
	}

	public boolean isOnGyr() {
		return isOnGyr;
	}

	public boolean isOnGra() {
		return isOnGra;
	}

	public boolean isOnPre() {
		return isOnPre;
	}

	public void setOnAcc(boolean isOnAcc) {
		this.isOnAcc = isOnAcc;
	}

	public void setOnMag(boolean isOnMag) {
		this.isOnMag = isOnMag;
	}

	public void setOnOri(boolean isOnOri) {
		this.isOnOri = isOnOri;
	}

	public void setOnGyr(boolean isOnGyr) {
		this.isOnGyr = isOnGyr;
	}

	public void setOnGra(boolean isOnGra) {
		this.isOnGra = isOnGra;
	}

	/**
	 * Returns the live array: its length is the capacity, and later adds may swap in a larger copy
	 * that this reference will not see.
	 */
	public long[] getAccT() {
		return accT;
	}

	public long[] getMagT() {
		return magT;
	}

	public long[] getOriT() {
		return oriT;
	}

	public long[] getGyrT() {
		return gyrT;
	}

	public long[] getGraT() {
		return graT;
	}

	public long[] getPreT() {
		return preT;
	}

	public float[] getAccX() {
		return accX;
	}

	public float[] getMagX() {
		return magX;
	}

	public float[] getOriX() {
		return oriX;
	}

	public float[] getGyrX() {
		return gyrX;
	}

	public float[] getGraX() {
		return graX;
	}

	public float[] getPreX() {
		return preX;
	}

	public float[] getAccY() {
		return accY;
	}

	public float[] getMagY() {
		return magY;
	}

	public float[] getOriY() {
		return oriY;
	}

	public float[] getGyrY() {
		return gyrY;
	}

	public float[] getGraY() {
		return graY;
	}

	public float[] getAccZ() {
		return accZ;
	}

	public float[] getMagZ() {
		return magZ;
	}

	public float[] getOriZ() {
		return oriZ;
	}

	public float[] getGyrZ() {
		return gyrZ;
	}

	public float[] getGraZ() {
		return graZ;
	}

	/**
	 * Starting capacity shared by every group.
	 */
	public static int getInitCap() {
		return INIT_CAP;
	}

	/**
	 * Replaces the array without touching accSize or the other acc arrays; keep the group's four
	 * lengths equal, at least 2, and not below accSize so addAcc can keep growing and writing.
	 */
	public void setAccT(long[] accT) {
		this.accT = accT;
	}

	public void setMagT(long[] magT) {
		this.magT = magT;
	}

	public void setOriT(long[] oriT) {
		this.oriT = oriT;
	}

	public void setGyrT(long[] gyrT) {
		this.gyrT = gyrT;
	}

	public void setGraT(long[] graT) {
		this.graT = graT;
	}

	public void setPreT(long[] preT) {
		this.preT = preT;
	}

	public void setAccX(float[] accX) {
		this.accX = accX;
	}

	public void setMagX(float[] magX) {
		this.magX = magX;
	}

	public void setOriX(float[] oriX) {
		this.oriX = oriX;
	}

	public void setGyrX(float[] gyrX) {
		this.gyrX = gyrX;
	}

	public void setGraX(float[] graX) {
		this.graX = graX;
	}

	public void setPreX(float[] preX) {
		this.preX = preX;
	}

	public void setAccY(float[] accY) {
		this.accY = accY;
	}

	public void setMagY(float[] magY) {
		this.magY = magY;
	}

	public void setOriY(float[] oriY) {
		this.oriY = oriY;
	}

	public void setGyrY(float[] gyrY) {
		this.gyrY = gyrY;
	}

	public void setGraY(float[] graY) {
		this.graY = graY;
	}

	public void setAccZ(float[] accZ) {
		this.accZ = accZ;
	}

	public void setMagZ(float[] magZ) {
		this.magZ = magZ;
	}

	public void setOriZ(float[] oriZ) {
		this.oriZ = oriZ;
	}

	public void setGyrZ(float[] gyrZ) {
		this.gyrZ = gyrZ;
	}

	public void setGraZ(float[] graZ) {
		this.graZ = graZ;
	}

	/**
	 * Not checked against the array lengths; the next addAcc writes at this index and grows only
	 * if it equals accT.length.
	 */
	public void setAccSize(int accSize) {
		this.accSize = accSize;
	}

	public void setMagSize(int magSize) {
		this.magSize = magSize;
	}

	public void setOriSize(int oriSize) {
		this.oriSize = oriSize;
	}

	public void setGyrSize(int gyrSize) {
		this.gyrSize = gyrSize;
	}

	public void setGraSize(int graSize) {
		this.graSize = graSize;
	}

	public void setPreSize(int preSize) {
		this.preSize = preSize;
	}

	/**
	 * Sets the pre flag; like the other flags it has no effect on addPre.
	 */
	public void setOnPre(boolean isOnPre) {
		this.isOnPre = isOnPre;
	}

}
