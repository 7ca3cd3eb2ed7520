package gaia.cu1.tools.satellite.attitude.impl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.attitude.Attitude;
import gaia.cu1.tools.satellite.attitude.AttitudeDataServer;
import gaia.cu1.tools.satellite.attitude.TimeContext;
import gaia.cu1.tools.satellite.attitude.TimeMediator;
import gaia.cu1.tools.time.GaiaTime;

import java.util.Stack;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for simulators providing specific functions common to all attitude data servers.
 *
 */
public abstract class BaseAttitudeDataServer<A extends Attitude> implements AttitudeDataServer<A> {
	/**
	 * Created with the runtime class, so log lines name the concrete server.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected boolean initialized = false;
	private GaiaTime refEpoch = new GaiaTime(); // <- some default refTime
	protected boolean withUncertaintiesCorrelations = true;

	/** Native time context of the generator - it generates the attitude only in this time context */
	protected TimeContext nativeTimeContext = null;
	/** The initial time context, used as starting value for each thread */
	protected TimeContext initialRequestedTimeContext = null;
	/** The time context the generator is using right now */
	protected ThreadLocal<TimeContext> requestedTimeContext = new ThreadLocal<TimeContext> (){
		// initialRequestedTimeContext is shared across threads and set by the first call to
		// setTimeContext only, so every thread starts in that context.
		protected TimeContext initialValue() { return initialRequestedTimeContext; };
	};
	/** The time mediator for conversions between the native and current TimeContext */
	protected ThreadLocal<TimeMediator> timeMediator = new ThreadLocal<TimeMediator> (){
		// Built lazily on each thread's first get, from the field values at that moment.
		protected TimeMediator initialValue(){ return TimeMediator.getTimeMediator(nativeTimeContext, initialRequestedTimeContext); };
	};
	/** The stack where pairs (timecontext/timemediator) are kept in order to be restored */
	private ThreadLocal<Stack<Pair<TimeContext,TimeMediator>>> timeContextStack = new ThreadLocal<Stack<Pair<TimeContext,TimeMediator>>>(){
		protected Stack<Pair<TimeContext,TimeMediator>> initialValue() {
            return new Stack<>();
        };
	};

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		// Becomes true only if the native context is set and the calling thread's mediator and
		// requested context are non-null. Other threads' values are not checked.
		this.initialized = initialized && nativeTimeContext != null && timeMediator.get() != null && requestedTimeContext.get() != null;
	}

	@Override
	public TimeContext getTimeContext() {
		return requestedTimeContext.get();
	}

	/**
	 * Set a desired timeContext for retrieving the attitude.
	 *
	 * @param timeContext
	 */
	@Override
	public void setTimeContext(TimeContext timeContext) {
		// only the first context set (by the constructor) is the starting value for each thread
		if (initialRequestedTimeContext == null) initialRequestedTimeContext = timeContext;
		// first 'store' the old timeMediator and timeContext
		// At most 10 pairs are kept per thread. Deeper calls are not pushed, so restoreTimeContext
		// cannot step back through them one by one.
		if (timeMediator.get()!=null && timeContextStack.get().size()<10) {
			timeContextStack.get().push(new Pair<>(requestedTimeContext.get(), timeMediator.get()));
		}
		requestedTimeContext.set(timeContext);
		// The mediator converts from the requested context to the native one used by
		// getAttitudeNative.
		timeMediator.set(TimeMediator.getTimeMediator(nativeTimeContext, timeContext));
	}

	/**
	 * restore the previous timeContext
	 */
	@Override
	public void restoreTimeContext() {
		// On an empty stack nothing changes, and initialRequestedTimeContext is never reverted
		// here.
		if (!timeContextStack.get().empty()) {
			Pair<TimeContext, TimeMediator> tcTm = timeContextStack.get().pop();
			requestedTimeContext.set(tcTm.getFirst());
			timeMediator.set(tcTm.getSecond());
		}
	}

	/**
	 * Retrieve an attitude estimate for a given time <strong>t</strong>.
	 * The attitude will be interpolated and/or extrapolated from the known
	 * attitudes.
	 *
	 * @param time time for the Attitude*
	 * @param gate CCD gate to simulate
	 * @return generated attitude
	 * @throws GaiaException in case the request time t would lie beyond the
	 *                       range of this instance
	 */
	@Override
	public A getAttitude(GaiaTime time, short gate) throws GaiaException {
		// The time is converted to the native context before delegating.
		return getAttitudeNative(timeMediator.get().convert(time), gate);
	}

	/**
	 * Retrieve an attitude estimate for a given time <strong>t</strong>, specified
	 * in nanoseconds and in time context of the simulator. The attitude will be interpolated
	 * and/or extrapolated from the known attitudes.
	 *
	 * @param time time for the Attitude
	 * @param gate CCD gate to simulate
	 * @return generated attitude
	 * @throws GaiaException in case the request time t would lie beyond the
	 *                       range of this instance
	 */
	@Override
	public A getAttitude(long time, short gate) throws GaiaException {
		return getAttitudeNative(timeMediator.get().convert(time), gate);
	}

	/**
	 * Retrieve an attitude estimate for a given time <strong>t</strong>, specified
	 * in nanoseconds and in the native time context of the simulator. The attitude will be interpolated
	 * and/or extrapolated from the known attitudes.
	 *
	 * @param time time for the Attitude
	 * @param gate CCD gate to simulate
	 * @return generated attitude
	 * @throws GaiaException in case the request time t would lie beyond the
	 *                       range of this instance
	 */
	protected abstract A getAttitudeNative(long time, short gate) throws GaiaException ;

	@Override
	public void withUncertaintiesCorrelations(boolean withUncertaintiesCorrelations) {
		this.withUncertaintiesCorrelations = withUncertaintiesCorrelations;
	}

	/**
	 * use provided reference epoch
	 */
	public void setRefTime(GaiaTime t) {
		this.refEpoch = t;
	}

	/**
	 * @return reference epoch
	 */
	public GaiaTime getRefTime() {
		return refEpoch;
	}

	@Override
	public boolean getWithUncertaintiesCorrelations() { return this.withUncertaintiesCorrelations;  };
}
