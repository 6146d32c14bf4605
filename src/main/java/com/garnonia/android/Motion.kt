package com.garnonia.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Locale
import kotlin.math.sqrt

/**
 * Motion source: gyroscope rotation integrated between outputs, plus an up vector from the
 * gravity sensor (or a smoothed accelerometer). Posts `vx,vy,vz,ux,uy,uz` CSV lines;
 * "null" when there is no gyroscope.
 */
class Motion(ctx: Context, private val out: (String) -> Unit) : SensorEventListener {
    private val sm = ctx.getSystemService(SensorManager::class.java)
    private val gyro = sm?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val grav = sm?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val accel = if (grav == null) sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) else null
    private val main = Handler(Looper.getMainLooper())
    private val v = DoubleArray(3)
    private val up = doubleArrayOf(0.0, 0.0, 1.0)  // starts level, pointing along z
    private var last = 0L; private var lastOut = 0L

    fun start() {
        if (gyro == null || sm == null) { out("null"); return }
        // 5000 is the sampling period in microseconds, about 200 Hz.
        sm.registerListener(this, gyro, 5000, main)
        (grav ?: accel)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, main) }
    }
    fun stop() { sm?.unregisterListener(this) }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    override fun onSensorChanged(e: SensorEvent) {
        val r = e.values
        if (e.sensor.type != Sensor.TYPE_GYROSCOPE) {
            // Readings with magnitude below 1 (e.g. free fall) are skipped.
            val mag = sqrt((r[0] * r[0] + r[1] * r[1] + r[2] * r[2]).toDouble())
            if (mag < 1.0) return
            val a = if (accel != null) 0.15 else 1.0   // gravity sensor: no smoothing
            // Moves the up vector toward the normalized reading by a fraction a, then
            // renormalizes.
            for (i in 0..2) up[i] += a * (r[i] / mag - up[i])
            // Guards against dividing by a zero length.
            val m = sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]).takeIf { it > 0 } ?: 1.0
            up[0] /= m; up[1] /= m; up[2] /= m
            return
        }
        if (last != 0L) {
            // Event timestamps are nanoseconds; gaps of 0.1 s or more are dropped so a pause does
            // not add a large jump.
            val dt = (e.timestamp - last) / 1e9
            if (dt > 0.0 && dt < 0.1) for (i in 0..2) v[i] += r[i] * dt
        }
        last = e.timestamp
        val now = android.os.SystemClock.uptimeMillis()
        if (now - lastOut < 12) return  // ~83Hz output cap
        lastOut = now
        fun f(x: Double) = String.format(Locale.ROOT, "%.6f", x)
        out("${f(v[0])},${f(v[1])},${f(v[2])},${f(up[0])},${f(up[1])},${f(up[2])}")
        // The rotation is reset after each output, so each line carries only the rotation since
        // the previous one.
        v.fill(0.0)
    }
}
