package net.obriro.android.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.obriro.android.CBApplication;

/**
 * <p>This view can be used to cause celebratory "confetti bombs" to explode
 * over some portion of screen real estate, such as the whole activity window or
 * a portion of a view. This view should be a child of or replace the view that
 * is intended to be the celebration's background. This view should be the same
 * size as that background view or a portion of that background view's size.</p>
 *
 * <p>Your application will have to figure out when the celebration occurs, based
 * on its own context, like correct answers in a quiz game, or any other
 * criteria. When the celebration occurs, your application should call
 * {@link #celebrate()}. The particle animations are only created once this
 * view has a non-zero size, so if celebrate() is called before that, there is
 * a chance that the particle animations will not be visible. For this reason,
 * it is safer to call {@link #celebrate()} after receiving an
 * {@link android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()}
 * event on the parent View.</p>
 *
 * <p>The positioning of the animation, color, shape, etc., of the particles is
 * hard-coded.</p>
 */
public final class CBCelebrationView extends View {
	
	/**
	 * Half-width, in degrees, of the band around an edge-on angle that gets nudged. A nudge moves
	 * the angle by this same amount.
	 */
	private static final int CAMERA_ROTATION_DELTA_INVALID_THRESHOLD = 2;
	
	/**
	 * Set by celebrate() and cleared by onDraw() once no cluster window covers the elapsed time.
	 * While false, onDraw() draws nothing and schedules nothing.
	 */
	private boolean mIsCelebrating;
	/**
	 * Wall-clock start of the current celebration, in milliseconds. 0 means not started; the first
	 * frame drawn after celebrate() fills it in.
	 */
	private long mCelebrationTimestamp;
	private final Paint mPaint;
	private final Camera mCamera;
	private final List<ParticleClusterAnimation> mParticleClusterAnimations;
	
	/**
	 * <p>Instantiates a new {@link CBCelebrationView}.
	 *
	 * @param context  the hosting {@link Context}.
	 * @param attrs  the attributes from the view's XML definition.
	 */
	public CBCelebrationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		mCelebrationTimestamp = 0;
		setLayerType(LAYER_TYPE_HARDWARE, null);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCamera = new Camera();
		mParticleClusterAnimations = new ArrayList<ParticleClusterAnimation>();
	}
	
	public CBCelebrationView(Context context) {
		this(context, null, 0);
	}
	
	public CBCelebrationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		// A zero-size pass keeps whatever clusters were built for the previous size.
		if (width <= 0 || height <= 0) return;
		
		// Every nonzero resize rebuilds all clusters with fresh random particles. The start time
		// is kept, so a running celebration carries on at the same offset with new particles.
		// Windows in ms: radial 0–1200, left arcs 480–2480, right arcs 960–3360, falling
		// 3000–8000. Because they overlap, some cluster is active until 8000. A gap between
		// windows would end the celebration at the first frame inside it.
		mParticleClusterAnimations.clear();

		// Add a particle explosion, in a circular pattern, centered in the
		// view's bounds
		mParticleClusterAnimations.add(new ParticleClusterAnimation(new RadialParticleCluster(
			150, // the number of particles
			new PointF(width / 2, height / 2), // the explosion center
			Math.max(width, height) / 2, //  the minimum travel distance
			Math.max(width, height) * 2  // the maximum travel distance
		), 0, 1200));

		// Add some particles arcing from the bottom left, to above the top right
		mParticleClusterAnimations.add(new ParticleClusterAnimation(new ParabolicParticleCluster(
			150, // the number of particles
			new PointF(0, height), // the beginning point on the bottom left
			new RectF(0, -height, width * 2, height)  // the range of points to travel to off the screen
		), 480, 2000));

		// Add some particles arcing from the bottom right, to above the top left
		mParticleClusterAnimations.add(new ParticleClusterAnimation(new ParabolicParticleCluster(
			150, // the number of particles
			new PointF(width, height), // the beginning point on the bottom right
			new RectF(-1 * width, -height, width, height)  // the range of points to travel to off the screen
		), 960, 2400));
		
		// Add some particles falling from the top of the screen
		mParticleClusterAnimations.add(new ParticleClusterAnimation(new FallingParticleCluster(
			25, // the number of particles
			new RectF(0, -2 * height, width, 0), // the range of points to begin falling from
			height * 3, //  the minimum travel distance
			height * 7  //  the maximum travel distance
		), 3000, 5000));
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		// Taken before any drawing, so the time this frame takes can be subtracted from the 25 ms
		// frame delay below.
		final long animationStartTime = System.currentTimeMillis();
		super.onDraw(canvas);
		
		// Only run the animation frame if it has been activated by the
		// celebrate() method, and deactivate the animation once no cluster
		// animation is active any more.
		if (!mIsCelebrating) return;
		// With no clusters yet, the flag stays set and no redraw is scheduled, so the celebration
		// begins on the next draw after a nonzero size.
		if (mParticleClusterAnimations == null || mParticleClusterAnimations.size() == 0) return;
		mPaint.setStyle(Paint.Style.FILL);
		
		if (mCelebrationTimestamp == 0) {	mCelebrationTimestamp = animationStartTime;	}
		final long timeOffset = animationStartTime - mCelebrationTimestamp;
		boolean noActiveCelebrationFound = true;
		for (ParticleClusterAnimation particleClusterAnimation : mParticleClusterAnimations) {
			// Both window ends are inclusive, so a frame landing exactly on startDelay + duration
			// still draws at fraction 1.
			if (timeOffset < particleClusterAnimation.startDelay
					|| timeOffset > particleClusterAnimation.startDelay + particleClusterAnimation.duration) {
				continue;
			}
			noActiveCelebrationFound = false;
			// Example: 1440 ms elapsed in the 480–2480 window gives (1440 - 480) / 2000 = 0.48.
			final float timeFraction = (float)(timeOffset - particleClusterAnimation.startDelay)
				/ particleClusterAnimation.duration;
			for (Particle particle : particleClusterAnimation.particleCluster.mParticles) {
				particle.updatePath(timeFraction);

				// Cull out particles that won't be visible in the animation
				if (particle.position.x + particle.size < 0) continue;
				if (particle.position.x - particle.size > getWidth()) continue;
				if (particle.position.y + particle.size < 0) continue;
				if (particle.position.y - particle.size > getHeight()) continue;
				
				// Reached only by particles at least partly inside the view, since size is half
				// the square's side. Culled particles also skip this frame's rotation step.
				canvas.save();
				mCamera.save();
				
				// Increment the rotations (360 indexed) of each particle along
				// its 3 possible axises.
				particle.rotationX = (particle.rotationX + 10) % 360;
				particle.rotationY = (particle.rotationY + 6) % 360;
				particle.rotationZ = (particle.rotationZ + 2) % 360;
				
				// Nudge the X and Y rotations away from edge-on angles (near
				// 90 degrees), where the particle would be almost invisible.
				final int camera3DAdjustedRotationX = (particle.rotationX % 180 - 90) % 90;
				if (camera3DAdjustedRotationX >= -CAMERA_ROTATION_DELTA_INVALID_THRESHOLD
					&& camera3DAdjustedRotationX <= CAMERA_ROTATION_DELTA_INVALID_THRESHOLD) {
					particle.rotationX += (camera3DAdjustedRotationX < 0 ? -1 : 1)
						* CAMERA_ROTATION_DELTA_INVALID_THRESHOLD;
				}
				final int camera3DAdjustedRotationY = (particle.rotationY % 180 - 90) % 90;
				if (camera3DAdjustedRotationY >= -CAMERA_ROTATION_DELTA_INVALID_THRESHOLD
					&& camera3DAdjustedRotationY <= CAMERA_ROTATION_DELTA_INVALID_THRESHOLD) {
					particle.rotationY += (camera3DAdjustedRotationY < 0 ? -1 : 1)
						* CAMERA_ROTATION_DELTA_INVALID_THRESHOLD;
				}
				
				mPaint.setColor(particle.color);
				canvas.translate(particle.position.x, particle.position.y);
				mCamera.rotateX(particle.rotationX);
				mCamera.rotateY(particle.rotationY);
				mCamera.rotateZ(particle.rotationZ);
				// Applied after the translate, so the 3D rotation turns the square about its own
				// center. The camera and canvas saves are undone in reverse order at the end of
				// each particle.
				mCamera.applyToCanvas(canvas);
				canvas.drawRect(-particle.size, -particle.size, particle.size, particle.size, mPaint);
				mCamera.restore();
				canvas.restore();
			}
		}
				
		final long animationEndTime = System.currentTimeMillis();
		if (noActiveCelebrationFound) {
			mIsCelebrating = false;
			mCelebrationTimestamp = 0;
		}
		// Request a redraw right away, and another one once the rest of the
		// 25ms frame time has passed.
		postInvalidateDelayed(0);
		// If the frame took 7 ms, the second redraw is requested 18 ms later. These requests are
		// made even on the frame that ends the celebration; the following onDraw() returns early
		// and the loop stops.
		postInvalidateDelayed(25L - (animationEndTime - animationStartTime));
	}
	
	/**
	 *  This method can be called to start the celebration graphics in this
	 *  view.
	 **/
	public final void celebrate() {
		// Calling this during a running celebration does not restart it, since the start time is
		// reset only when the celebration ends.
		mIsCelebrating = true;
		invalidate();
	}
	
	/**
	 *  A class to hold the aggregate parameters needed to display the celebration.
	 **/
	private final static class ParticleClusterAnimation {
		public final ParticleCluster particleCluster;
		/**
		 * Both in milliseconds, measured from the celebration start.
		 */
		public final int startDelay;
		public final int duration;
	
		public ParticleClusterAnimation(ParticleCluster particleCluster, int startDelay, int duration) {
			this.particleCluster = particleCluster;
			this.startDelay = startDelay;
			this.duration = duration;
		}
	}
	
	/**
	 *  A class to hold the aggregate parameters needed to draw a single particle.
	 **/
	private final static class Particle {
		private final static int MIN_SIZE_DP = 5;
		private final static int MAX_SIZE_DP = 18;
		/**
		 * Pixel sizes, computed once when this class is first used, from the application's display
		 * metrics. Without a context, the fallbacks 15 and 54 equal 5 and 18 dp at density 3.
		 */
		private final static int MIN_SIZE;
		private final static int MAX_SIZE;
		private final static int[] COLORS = new int[] {
			-223883, -1419616, -478631, -755017, -36797,
			-1074092, -1454742, -992800, -3196284, -25990,
			-18607, -27837, -413997, -607121, -4378249,
			-1915052, -478375, -237907, -5889949, -891077,
			-772203
		};
		
		/**
		 * Half the side of the drawn square, in pixels.
		 */
		public int size;
		public int color;
		public PointF position;
		/** rotation about an arbitrary horizontal axis */
		public int rotationX;
		/** rotation about an arbitrary vertical axis */
		public int rotationY;
		/** rotation about the z axis, which is perpendicular to the view's window */
		public int rotationZ;
		public ParticlePath path;
		/**
		 * Scales the cluster's time fraction before the path is evaluated. At 1.3, a particle
		 * reaches the end of its path at fraction of about 0.77 and then moves past it.
		 */
		public float interpolationAcceleration;
		
		static {
			final Context context = CBApplication.getInstance();
			final DisplayMetrics displayMetrics = context != null
				? context.getResources().getDisplayMetrics() : null;
			MIN_SIZE = displayMetrics == null ? 15 : (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, MIN_SIZE_DP, displayMetrics);
			MAX_SIZE = displayMetrics == null ? 54 : (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, MAX_SIZE_DP, displayMetrics);
		}
		
		public final void updatePath(float time) {
			path.interpolatePosition(time * interpolationAcceleration, position);
		}
	}
	
	/**
	 * A class containing the particles of a single cluster animation.
	 **/
	private abstract static class ParticleCluster {
	
		/**
		 * One unseeded generator shared by all clusters, so every rebuild gives a different
		 * layout.
		 */
		protected final static Random sRandom = new Random();
		
		protected final Particle[] mParticles;
		
		public ParticleCluster(int numberOfParticles) {
			mParticles = generateParticles(numberOfParticles);
		}
		
		private final static Particle[] generateParticles(int numberOfParticles) {
			final Particle[] particles = new Particle[numberOfParticles];
			for (int particleIndex = 0; particleIndex < numberOfParticles; particleIndex++) {
				final Particle particle = new Particle();
				particle.position = new PointF();
				// nextFloat() is below 1 and the product is truncated, so sizes run from MIN_SIZE
				// to MAX_SIZE - 1.
				particle.size = Particle.MIN_SIZE
					+ (int) (sRandom.nextFloat() * (Particle.MAX_SIZE - Particle.MIN_SIZE));
				
				// Cycle through the colors in a fixed order
				particle.color = Particle.COLORS[particleIndex % Particle.COLORS.length];
				
				// All rotations are in degrees
				particle.rotationX = (int) (sRandom.nextFloat() * 360);
				particle.rotationY = (int) (sRandom.nextFloat() * 360);
				particle.rotationZ = (int) (sRandom.nextFloat() * 360);
				
				// Each subclass must assign a path, because updatePath() dereferences it on every
				// frame.
				particle.path = null;
				particle.interpolationAcceleration = 1;
				
				particles[particleIndex] = particle;
			}
			return particles;
		}
	}
	
	/**
	 * A factory class for an exploding particle cluster in a pattern centered
	 * on a point.
	 */
	private final static class RadialParticleCluster extends ParticleCluster {
		public RadialParticleCluster(int numberOfParticles, PointF center, int minimumTravelDistance, int maximumTravelDistance) {
			super(numberOfParticles);
			
			for (int particleIndex = 0; particleIndex < mParticles.length; particleIndex++) {
				final Particle particle = mParticles[particleIndex];
				
				// All particles start at the center of the explosion
				particle.position.x = center.x;
				particle.position.y = center.y;
				// Every particle's path holds the same center object, which LinearParticlePath
				// keeps by reference. Angles grow clockwise because view y points down. For a 1080
				// × 1920 view, the distance falls between 960 and 3839 pixels.
				particle.path = new LinearParticlePath(center,
					sRandom.nextFloat() * 360, // angle, such that the explosion fans out equally in whole 360 range
					minimumTravelDistance
						+ (int) (sRandom.nextFloat() * (maximumTravelDistance - minimumTravelDistance))
				);
				
				particle.interpolationAcceleration = 1.0F;
			}
		}
	}
	
	/**
	 * A factory class for an arcing particle cluster. Gravity is implied to be
	 * acting in the Y direction, as is standard on Android devices.
	 */
	private final static class ParabolicParticleCluster extends ParticleCluster {
		public ParabolicParticleCluster(int numberOfParticles, PointF startPoint, RectF travelRange) {
			super(numberOfParticles);

			for (int particleIndex = 0; particleIndex < mParticles.length; particleIndex++) {
				final Particle particle = mParticles[particleIndex];

				// All particles start at the given start point
				particle.position.x = startPoint.x;
				particle.position.y = startPoint.y;
				// Each vertex is a random point inside travelRange. The path reaches it halfway
				// through and ends mirrored across it, at the starting height.
				particle.path = new ParabolicParticlePath(startPoint,
					new PointF(
						travelRange.left + sRandom.nextFloat() * travelRange.width(),
						travelRange.top + sRandom.nextFloat() * travelRange.height()
					)
				);

				// Speed up each particle along its arc by a random factor of up to 30%
				particle.interpolationAcceleration = 1.0F + sRandom.nextFloat() * 0.3F;
			}
		}
	}

	/**
	 * A factory class for a falling particle cluster in a larger area.
	 */
	private final static class FallingParticleCluster extends ParticleCluster {
		public FallingParticleCluster(int numberOfParticles, RectF initialParticleRange,
				int minimumTravelDistance, int maximumTravelDistance) {
			super(numberOfParticles);
			
			for (int particleIndex = 0; particleIndex < mParticles.length; particleIndex++) {
				final Particle particle = mParticles[particleIndex];
				// The start area lies above the view, up to two view heights high, so particles
				// fall into sight at different times.
				particle.position.x = initialParticleRange.left + sRandom.nextFloat() * initialParticleRange.width();
				particle.position.y = initialParticleRange.top + sRandom.nextFloat() * initialParticleRange.height();
				particle.path = new FallingParticlePath(
					new PointF(particle.position.x, particle.position.y),
					// fall more or less some distance
					(int) (sRandom.nextFloat() * (maximumTravelDistance - minimumTravelDistance)) + minimumTravelDistance
				);
			}
		}
	}
	
	private interface ParticlePath {
		public void interpolatePosition(float time, PointF position);
	}
	
	/**
	 * A class to interpolate the position of an individual particle along a
	 * linear path.
	 */
	private final static class LinearParticlePath implements ParticlePath {
		private final PointF mStartPoint;
		private final double mAngleCos;
		private final double mAngleSin;
		private final int mLength;
		
		public LinearParticlePath(PointF startPoint, float angle, int length) {
			mStartPoint = startPoint;
			mAngleCos = Math.cos(Math.toRadians(angle));
			mAngleSin = Math.sin(Math.toRadians(angle));
			mLength = length;
		}
		
		public final void interpolatePosition(float time, PointF position) {
			final float distance = time * mLength;
			position.x = mStartPoint.x + (float) (mAngleCos * distance);
			position.y = mStartPoint.y + (float) (mAngleSin * distance);
		}
	}

	/**
	 * A class to interpolate the position of an individual particle along a
	 * parabolic path.
	 */
	private final static class ParabolicParticlePath implements ParticlePath {
		private final PointF mStartPoint;
		private final PointF mVertex;
		private final float mDx;
		private final float mA;

		public ParabolicParticlePath(PointF startPoint, PointF vertex) {
			mStartPoint = startPoint;
			mVertex = vertex;
			// Total x travel is twice the horizontal distance to the vertex, so at time 1 x is the
			// mirror of the start across the vertex. Example: start (0, 1000) with vertex (300,
			// 200) ends at (600, 1000).
			mDx = 2.0F * (vertex.x - startPoint.x);
			// Chosen so the curve passes through the start point. With start (0, 1000) and vertex
			// (300, 200), a = 800 / 90000.
			mA = (float) ((startPoint.y - vertex.y) / Math.pow(startPoint.x - vertex.x, 2));
		}

		/**
		 * This method uses the vertex form of a parabolic equation to
		 * interpolate position:
		 * <p/>
		 * y = a(x - h)^2 + k
		 * <p/>
		 * The coefficient a is determined in advance from the start point and
		 * the vertex, which both lie on the curve.
		 */
		public final void interpolatePosition(float time, PointF position) {
			position.x = mStartPoint.x + mDx * time;
			position.y = mA * (float) Math.pow(position.x - mVertex.x, 2) + mVertex.y;
		}
	}

	/**
	 * A class to interpolate the position of an individual particle along a
	 * falling path.
	 */
	private final static class FallingParticlePath implements ParticlePath {
		private final PointF mStartPoint;
		private final int mFallingDistance;

		public FallingParticlePath(PointF startPoint, int fallingDistance) {
			mStartPoint = startPoint;
			mFallingDistance = fallingDistance;
		}

		/**
		 * Moves the particle straight down from its start point by the given
		 * fraction of its falling distance.
		 */
		public final void interpolatePosition(float time, PointF position) {
			position.x = mStartPoint.x;
			// Distance grows linearly with time, so the falling speed is constant. The
			// acceleration factor stays 1 for these particles.
			position.y = mStartPoint.y + (mFallingDistance * time);
		}
	}
	
}
