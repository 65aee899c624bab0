package galsavan.voyolibrary

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import galsavan.voyolibrary.Enumerations.VoyoError
import galsavan.voyolibrary.Helpers.MyLog
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

class KotlinTripManager(tripInformation : TripInformation, callback : VoyoCallback<KotlinTripManager, VoyoError>, fullPath : Boolean) {
    /*
    Initializes the trip manager for the given trip
    Bounds and the lines can be derived based on the trip manager
     */

    private val logTag = KotlinTripManager::class.simpleName

    // states for jump handling
    private val growThreshold = 0.5
    private val shrinkThreshold = 0.5
    private val maxStableSteps = 5

    // used for distance calculation
    private val earthRadiusKm = 6371.0

    private var latestCoordinate : LocationCoordinate? = null // use to "continue" to next point
    private var endCoordinate : LocationCoordinate? = null // use to snap end
    private var points : List<LocationCoordinate> = (if (fullPath) tripInformation.getPath() else tripInformation.getReducedPath()) // use to process path for bounds and segments
    private var speed = tripInformation.speed // use for speed estimation to see if distance jump necessary
    private var updateRate = tripInformation.updateRate
    private var completed = tripInformation.getCompleted()

    // helpers for jump handling
    private var lastStepDistance = 0.0
    private var jumpPending = false
    private var stepScale = 1.0
    private var stableSteps = 0
    private var segmentStarted = false

    // helpers for segment validation
    private var mainSlope = 0.0
    private var slopeCount = 0

    // final data for accessors
    private var tripId = tripInformation.getId()
    private var segments : ArrayList<ArrayList<LatLng>> = arrayListOf()
    private var finalBuilder = LatLngBounds.Builder()
    private var callback : VoyoCallback<KotlinTripManager, VoyoError>? = callback

    private suspend fun degToRad(deg : Double) : Double {
        return deg * Math.PI / 180.0
    }

    /**
     * Bearings are radians built from plain degree differences, not great-circle math, so they are
     * only compared with each other and never used as compass headings.
     */
    private suspend fun computeBearing(prevLat : Double, prevLong : Double, nextLat : Double, nextLong : Double) : Double {
        /*
        Use this to compute the bearing of two locations to help determine if the two locations are in a normal path
         */
        val latShift = nextLat - prevLat
        val longShift = nextLong - prevLong
        val calcBearing = atan2(latShift, longShift)
        val latSign = latShift.sign
        // 1st quadrant
        if (latSign >= 0 && longShift > 0) {
            val bearing = calcBearing + 3 * Math.PI / 2
            MyLog.v(logTag + tripId, "case 1 has prevLat: $prevLat, prevLong: $prevLong, nextLat: $nextLat, nextLong: $nextLong, latShift: $latShift, longShift: $longShift, bearing: $bearing")
            return bearing
        // 2nd quadrant
        } else if (latSign > 0 && longShift <= 0) {
            val bearing =  + calcBearing - Math.PI / 2
            MyLog.v(logTag + tripId, "case 2 has prevLat: $prevLat, prevLong: $prevLong, nextLat: $nextLat, nextLong: $nextLong, latShift: $latShift, longShift: $longShift, bearing: $bearing")
            return bearing
        // 3rd and 4th quadrant
        } else {
            // always set bearing to positive
            val bearing =  Math.PI - abs(calcBearing) + Math.PI / 2
            MyLog.v(logTag + tripId, "case 3 has prevLat: $prevLat, prevLong: $prevLong, nextLat: $nextLat, nextLong: $nextLong, latShift: $latShift, longShift: $longShift, bearing: $bearing")
            return bearing
        }
    }

    /**
     * Haversine distance in km on a 6371 km sphere; identical points give 0.
     */
    private suspend fun distanceBetween(lat1 : Double, lon1 : Double, lat2 : Double, lon2 : Double) : Double {
        /*
        Use this to compute the distance between 2 coordinates and help determine if the distance between
        the 2 coordinates are large enough to merit a jump to the next segment
         */
        val rLat1 : Double = degToRad(lat1)
        val rLon1 : Double = degToRad(lon1)
        val rLat2 : Double = degToRad(lat2)
        val rLon2 : Double = degToRad(lon2)
        val dLat : Double = (rLat2 - rLat1) / 2
        val dLon : Double = (rLon2 - rLon1) / 2

        val a : Double = sin(dLat) * sin(dLat) + cos(rLat1) * cos(rLat2) * sin(dLon) * sin(dLon)
        val c : Double = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }

    /**
     * Requires at least two segments, the last one already holding its first point; the gap is
     * compared with mainSlope on both sides before the new segment is kept apart.
     */
    private suspend fun handleSegmentGap(coordinate: LocationCoordinate) {
        // helper variables to check for gap
        val lastLocation = segments[segments.size - 2].last()
        val nextLocation = segments.last()[0]
        val oldSlope = mainSlope
        val gapSlope = computeBearing(lastLocation.latitude, lastLocation.longitude, nextLocation.latitude, nextLocation.longitude)
        val newSlope = computeBearing(nextLocation.latitude, nextLocation.longitude, coordinate.latitude, coordinate.longitude)

        // if we get NaN or infinity, it is too tough to differentiate and we should add next point
        if (gapSlope.isNaN() || gapSlope.isInfinite() || newSlope.isNaN() || newSlope.isInfinite()) {
            segmentStarted = true
            return
        }
        // bearings wrap at north (0 and 2π), so each difference is taken the short way round
        val preGapDiff = kotlin.math.abs(Math.IEEEremainder(gapSlope - oldSlope, 2 * Math.PI))
        val postGapDiff = kotlin.math.abs(Math.IEEEremainder(newSlope - gapSlope, 2 * Math.PI))
        val overallDiff = kotlin.math.abs(Math.IEEEremainder(newSlope - oldSlope, 2 * Math.PI))
        // Distance in km, scaled by 1.2; the gap is only trusted when it is at most half a km per
        // averaged slope, e.g. 4 slopes allow a 2 km gap before the gap is 1.2 times longer.
        val gapDistance = distanceBetween(lastLocation.latitude, lastLocation.longitude, nextLocation.latitude, nextLocation.longitude) * 1.2

        val preGapBad = preGapDiff > Math.PI / 4
        val postGapBad = postGapDiff > Math.PI / 4
        val slopeNotConfident = gapDistance > slopeCount * .5

        val shouldReset = preGapBad || postGapBad || slopeNotConfident

        MyLog.v(logTag + tripId, "prevSlope: " + oldSlope + ", gapSlope: " + gapSlope + ", nextSlope: " +
                newSlope + ", preGapDiff: " + preGapDiff + ", postGapDiff: " + postGapDiff + ", overallDiff: " +
                overallDiff + ", gapDist: " + gapDistance + ", preGapBad: " + preGapBad + ", postGapBad: " + postGapBad + ", numSlopes: " +
                slopeCount + ", slopeNotConfident: " + slopeNotConfident + ", calc: " + shouldReset)

        if (shouldReset) {
            // reset mainSlope since path does not appear inline
            mainSlope = newSlope
            slopeCount = 1
        } else {
            // move next segment list to current last list since we are in the same block
            segments[segments.size - 2].addAll(segments.last())
            segments.removeAt(segments.size - 1)
        }
        segmentStarted = false
    }

    /**
     * mainSlope is a running mean of bearings, reset whenever a bearing differs by more than pi/8;
     * e.g. mean 1.0 over 3 slopes plus 1.2 gives 1.05 over 4. Bearings wrap at north (0 and 2π),
     * so a bearing is compared and averaged by its short way round from mainSlope.
     */
    private suspend fun updateMainSlope(slope: Double) {
        // slopes that are not finite cannot be compared
        if (slope.isNaN() || slope.isInfinite()) {
            return
        }

        val slopeShift = Math.IEEEremainder(slope - mainSlope, 2 * Math.PI)
        val slopeDifference = kotlin.math.abs(slopeShift)
        val slopeOverThreshold = slopeDifference > Math.PI / 8

        MyLog.v(logTag + tripId, "numSlopes: $slopeCount, newSlope: $slope, mainSlope: $mainSlope, slopeDiff: $slopeDifference, slopeIsTooDiff: $slopeOverThreshold")

        // no slope calculated yet OR too much of a difference from the main slope
        if (slopeCount == 0 || slopeOverThreshold) {
            // reset mainSlope since path does not appear inline
            mainSlope = slope
            slopeCount = 1
            MyLog.v(logTag + tripId, "reset mainSlope: $mainSlope, numSlopes: $slopeCount")
        // calculate new mainSlope based on weighted sum
        } else {
            mainSlope = (mainSlope * (slopeCount * 1.0/((slopeCount + 1) * 1.0))
                    + (mainSlope + slopeShift) * (1.0 / ((slopeCount + 1) * 1.0)))
            slopeCount += 1
            MyLog.v(logTag + tripId, "update mainSlope: $mainSlope, numSlopes: $slopeCount")
        }
    }

    /**
     * Order matters: the point is appended to segments.last() only after the continue/jump
     * decision, so a new segment always starts with the point that caused the jump.
     */
    private suspend fun processLocation(coordinate: LocationCoordinate) {
        // With near-zero speed on a trip that has an end point, speed is replaced by the distance
        // in km from the first recorded point; e.g. 2 km from the start gives speed 2.0 and a
        // nonzero lastStepDistance, which forces tooFarStep once more than one segment exists.
        if (speed <= 0.3 && endCoordinate != null) {
            // use first recorded point, or this coordinate if none was recorded yet
            val prev: LatLng = if (segments.isNotEmpty() && segments[0].isNotEmpty()) {
                segments[0][0]
            } else
                LatLng(coordinate.latitude, coordinate.longitude)

            lastStepDistance = distanceBetween(prev.latitude, prev.longitude, coordinate.latitude, coordinate.longitude)
            speed = lastStepDistance
        } else {
            lastStepDistance = 0.0
        }

        if (latestCoordinate == null) {
            segments.add(ArrayList())
            segmentStarted = true
        }
        else {
            // gpsTime of zero or less counts as unrecorded, so the time shortcut only applies when
            // both points carry times.
            val recordTimes = coordinate.gpsTime > 0 && latestCoordinate!!.gpsTime > 0
            var prevLongVal = latestCoordinate!!.longitude
            val longDiff = prevLongVal - coordinate.longitude
            // 180 -> -180
            if (longDiff < -180) {
                prevLongVal = 180 + (prevLongVal + 180)
            // -180 -> 180
            } else if (longDiff > 180) {
                prevLongVal = -180 - (180 - prevLongVal)
            }

            // check for the distance between the two points, if it is different in any direction significantly, add it to new list
            var shouldContinue = recordTimes && (coordinate.gpsTime - latestCoordinate!!.gpsTime) <= 7

            // shouldContinue is true when we record times that are small enough
            if (!shouldContinue) {
                val calcDis = distanceBetween(latestCoordinate!!.latitude, prevLongVal, coordinate.latitude, coordinate.longitude)
                if (jumpPending && calcDis > 0) {
                    jumpPending = false
                }

                val nextIdx = coordinate.index
                val prevIdx = latestCoordinate!!.index
                val indexDiff = nextIdx - prevIdx
                val posDiff = min(abs(coordinate.latitude - latestCoordinate!!.latitude), abs(coordinate.longitude - prevLongVal))

                // The expected step grows with speed, index gap and stepScale; e.g. speed 20,
                // indexDiff 5, updateRate 1, stepScale 1 gives floor(min(1.2, 0.5)) = 0, mult 10
                // and an expected distance of 1000.
                val disParam = speed / 16.67
                val indParam = indexDiff / 10.0
                val smallerParam = min(disParam, indParam)
                val floorParam = floor(smallerParam)

                // manually set lines per 5s
                val mult = if (indexDiff <= 10) (floorParam + 1) * 10 else (floorParam + 1) * 5
                // updateRate of zero makes this infinite (or NaN when indexDiff is also zero), so
                // the comparison below never flags a jump.
                val avgDistPerFiveSec = speed * mult * stepScale * indexDiff / (updateRate * 1.0)

                // check if our distance traveled exceeds our average preferred distance per 5s of the current movement
                val tooFarStep = calcDis > avgDistPerFiveSec || (lastStepDistance > 0.0 && segments.size > 1)

                MyLog.v(logTag + tripId, "nextIdx: $nextIdx, indexDiff: $indexDiff, posDiff: $posDiff, disParam: $disParam, indParam: $indParam, smallerParam: $smallerParam, floorParam: $floorParam, mult: $mult, avgDistPerFiveSec: $avgDistPerFiveSec, calcDist: $calcDis, tooFar: $tooFarStep")

                // if distance exceeds our preferred amount, we don't want to continue
                shouldContinue = !tooFarStep

                // handle jump states
                // consider this a fail-safe to continue after a fully fixed change on jump
                if (!shouldContinue){
                    // failsafe in case growth triggered incorrectly
                    stepScale = 1.0
                    stableSteps = 0
                    jumpPending = true
                } else {
                    // calculate ratio of current distance to expected distance
                    val ratio = calcDis / avgDistPerFiveSec
                    // if we were travelling too fast, double the scale so we don't add too many points
                    if (ratio > growThreshold && lastStepDistance == 0.0) {
                        stepScale *= 2
                        stableSteps = 0
                    // if we were travelling too slow, half the scale to add more points
                    } else if (ratio < shrinkThreshold && stepScale > 1 && stableSteps > maxStableSteps) {
                        stepScale /= 2
                        stableSteps = 0
                    // if we were travelling too slow, but cannot decrease our scale, add to stable steps to consider as stable
                    } else if (ratio < shrinkThreshold && stepScale > 1.0) {
                        stableSteps += 1
                    // yay we are at a perfect scale, set stable steps to 0
                    } else {
                        stableSteps = 0
                    }
                }
            }

            // if distance is significantly large, set to new segment
            if (!shouldContinue) {
                segments.add(ArrayList())
                segmentStarted = true
            // check for inline fails - slope change too significant that new segment has to be merged back into last segment with new section
            } else if (segments.size > 1 && segmentStarted){
                handleSegmentGap(coordinate)
            } else {
                segmentStarted = false
                // slope is different from first recorded slope, but not different enough to add to new segment
                // keep track of mainSlope as jump lines should be relatively inline with map
                val moveSlope = computeBearing(latestCoordinate!!.latitude, prevLongVal, coordinate.latitude, coordinate.longitude)
                updateMainSlope(moveSlope)
            }
        }

        latestCoordinate = coordinate
        segments.last().add(LatLng(coordinate.latitude, coordinate.longitude))
        // check to make sure last point always connects to the end point
        if (endCoordinate?.index == latestCoordinate?.index && jumpPending && completed && segments.size > 1) {
            jumpPending = false
            // drop the last segment if still on jump
            segments.removeAt(segments.size - 1)
        }
    }

    /**
     * Builds the incoming bounds first, which throws if no point was included, so callers must
     * pass a non-empty builder.
     */
    private suspend fun padBounds(builder: LatLngBounds.Builder): LatLngBounds.Builder {
        val latLngBounds = builder.build()

        val minLatOriginal = latLngBounds.southwest.latitude
        val maxLatOriginal = latLngBounds.northeast.latitude
        // A box across the antimeridian has its west edge above its east edge; the span test below
        // reads such a box from the numeric min and max.
        val minLongOriginal = min(latLngBounds.southwest.longitude, latLngBounds.northeast.longitude)
        val maxLongOriginal = kotlin.math.max(latLngBounds.southwest.longitude, latLngBounds.northeast.longitude)

        var nearFlippedPole = 0
        var farFlippedPole = 0
        // try to pad 20% from original box
        var minLatModified = minLatOriginal - 0.2 * (maxLatOriginal - minLatOriginal)
        // Past a pole, latitude is mirrored back into range and the matching longitude is turned
        // by 180 degrees below.
        if (minLatModified < -90) {
            minLatModified += 2 * (-90 - minLatModified)
            nearFlippedPole = 1
        }

        var minLongModified = 0.0
        // A longitude span over 180 degrees is treated as crossing the antimeridian, so padding is
        // taken from the short way round.
        if (maxLongOriginal - minLongOriginal > 180) {
            minLongModified = maxLongOriginal - (minLongOriginal - maxLongOriginal + 360) * 0.2
        } else {
            minLongModified = minLongOriginal - 0.2 * (maxLongOriginal - minLongOriginal)
            if (minLongModified < -180) {
                minLongModified += 2 * (-180 - minLongModified)
                minLongModified *= -1
            }
        }

        if (nearFlippedPole == 1) {
            minLongModified -= 180
            if (minLongModified < -180) {
                minLongModified += 2 * (-180 - minLongModified)
                minLongModified *= -1
            }
        }

        var maxLatModified = maxLatOriginal + 0.2 * (maxLatOriginal - minLatOriginal)
        if (maxLatModified > 90) {
            maxLatModified -= 2 * (maxLatModified - 90)
            farFlippedPole = 1
        }

        var maxLongModified = 0.0
        if (maxLongOriginal - minLongOriginal > 180) {
            maxLongModified = minLongOriginal + 0.2 * (minLongOriginal - maxLongOriginal + 360)
        } else {
            maxLongModified = maxLongOriginal + 0.2 * (maxLongOriginal - minLongOriginal)
            if (maxLongModified > 180) {
                maxLongModified -= 2 * (maxLongModified - 180)
                maxLongModified *= -1
            }
        }

        if (farFlippedPole == 1) {
            maxLongModified -= 180
            if (maxLongModified < -180) {
                maxLongModified += 2 * (-180 - maxLongModified)
                maxLongModified *= -1
            }
        }

        // The padded corners are added to the same builder, so the result always still contains
        // every original point.
        builder.include(LatLng(minLatModified, minLongModified))
        builder.include(LatLng(maxLatModified, maxLongModified))
        return builder
    }

    private suspend fun computeBounds() {
        // keep track of number of points
        var numPoints = 0

        val builder = LatLngBounds.builder()
        // processLocation mutates segments and state fields, so points must be fed here strictly
        // in order and from this one coroutine; two runs would interleave segments.
        withContext(Dispatchers.Default) {
            // start getting points on constructor so it's ready when we need it
            for (point in points) {
                processLocation(point)

                // add coordinates from each segment to build bounds
                builder.include(LatLng(point.latitude, point.longitude))

                // increment for callback
                numPoints += 1
            }

            // only calculate bounds/copy over new lines if there are lines to be drawn
            if (numPoints > 0) {
                // build onto final builder
                finalBuilder = padBounds(builder)
            }

            // The callback always fires once; UNKNOWN_ERROR means the path had no points and
            // finalBuilder was never padded or filled.
            if (callback != null) {
                callback!!.onNotify(this@KotlinTripManager, if (numPoints > 0) VoyoError.SUCCESS else VoyoError.UNKNOWN_ERROR)
            }
        }
    }

    /**
     * Returns the live list, not a copy; callers share it with this manager.
     */
    fun getPoints() : ArrayList<ArrayList<LatLng>> {
        return segments
    }

    fun getBuilder() : LatLngBounds.Builder {
        return finalBuilder
    }

    fun getTripID() : Long {
        return tripId
    }

    /**
     * Processing starts in the constructor on a Main-scoped coroutine, so segments and bounds are
     * only valid once the callback has fired; reading them earlier returns partial or empty data.
     */
    init {
        endCoordinate = if (points.isEmpty()) null else points.last()
        CoroutineScope(Dispatchers.Main).launch {
            computeBounds()
        }
    }
}
