/*
 * Runs MRP calculation events for one calculation context on this node and reports each outcome
 * back to the master. Events enter through resolveByMQ (from the message queue) or resolveAlone
 * (single mode). In single-thread mode they are deduplicated by id in eventSet and queued; the run
 * loop polls them and passes each to resolveEvent, which executes the matching resolver and calls
 * notifyWorkCompleted. In multi-thread mode each event goes to a fixed pool instead, and a bounded
 * queue throttles how many are in flight. Termination comes from state-manager callbacks or from a
 * failure setting terminated, which the run loop turns into onTerminated.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ThreadLocals;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPCalcEventResolverFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPCalcStateManager;

public class MRPCalcWorker implements Runnable {
	/**
	 * 单机模式
	 * */
	public static void resolveAlone(MRPEvent event) {
		// Single mode builds a fresh worker that is never put in WORKERS, so it lives only as long
		// as this call.
		MRPCalcWorker worker = new MRPCalcWorker(event.getMrpContextId(), event.getNodeId());
		// Checking terminated and enqueuing under terminalLock means no event is added after
		// termination; a repeated event id is dropped by the set.
		synchronized (worker.terminalLock) {
			if (!worker.terminated) {
				if (worker.eventSet.add(event.getEventId())) {
					worker.eventQueue.add(event);
				}
			}
		}

		ThreadPools.executeOnceIncludeRequestContext("MRPCalcWorker", worker);
		// The caller blocks here until isContinue turns false. notifyWorkCompleted clears it and
		// calls notifyAll, and the 2-second timeout rechecks the flag in case it is cleared
		// without a notify, as the failure path in resolveEvent does.
		while (worker.isContinue) {
			synchronized (worker) {
				try {
					worker.wait(2000);
				} catch (InterruptedException e) {
					logger.error("mrprunner-wait-failed", e);
					// The interrupt flag is restored first; if the MQ manager has recorded a
					// failure, that message and its stack are thrown in place of the generic wait
					// error.
					Thread.currentThread().interrupt();
					IMRPEventManager mqManager = worker.ctx.getMQManager();
					if (mqManager.isFailed()) {
						StackTraceElement[] errStack = mqManager.getErrStack();
						KDBizException error = new KDBizException(mqManager.getErrMsg());
						if (errStack != null) {
							error.setStackTrace(errStack);
						}
						throw error;
					}
					throw new KDBizException(e, new ErrorCode("FAILED_TO_WAIT_IN_SINGLE_MODE", "FAILED_TO_WAIT_IN_SINGLE_MODE"),new Object[0]);
				}
				continue;
			}
		}

	}
	/**
	 * One worker per calculation context id on this node; entries are removed in onTerminated and
	 * at the end of run.
	 */
	private static Map<String, MRPCalcWorker> WORKERS = new ConcurrentHashMap<>();
	private final String mrpContextId;
	private final String nodeId;
	/**
	 * Ids of events queued but not yet finished; resolveEvent removes each id in its finally
	 * block, and blocking-mode acking waits for this set to empty.
	 */
	private final Set<String> eventSet = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Unbounded by default; multi-thread mode swaps in a queue bounded to the thread count.
	 */
	private LinkedBlockingQueue<MRPEvent> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * Shared by both modes so that threads or the pool are started at most once per worker.
	 */
	private AtomicBoolean threadStarted = new AtomicBoolean();
	private Object terminalLock = new Object();
	private volatile boolean terminated = false;
	private static final Log logger = LogFactory.getLog(MRPCalcWorker.class);
	private MRPCalcStateManager stateManager;
	private MRPCalcStateManager.CallBack callback;
	private IMRPEnvProvider ctx;
	/**
	 * True when the context already exists locally at construction, which the rest of the class
	 * treats as this being the master node.
	 */
	private boolean onMaster = false;
	/**
	 * Captured at construction so it can be reapplied on pool and recorder threads.
	 */
	private RequestContext requestContext;
	/**
	 * Drives both the run loop and the resolveAlone wait loop.
	 */
	private boolean isContinue = true;

	public MRPCalcWorker(String mrpContextId, String nodeId) {
		super();
		this.mrpContextId = mrpContextId;
		this.nodeId = nodeId;
		callback = createCallback();
		stateManager = new MRPCalcStateManager(mrpContextId, callback);
		this.requestContext = RequestContext.get();
		ctx = MRPCalcManager.getContext(mrpContextId);
		if (ctx != null) {
			onMaster = true;
		}
	}

	/**
	 * masterLost and masterTerminated stop the worker; worker and manual termination only shut
	 * down the context and leave the run loop to stop on its own.
	 */
	private MRPCalcStateManager.CallBack createCallback() {
		return new MRPCalcStateManager.CallBack() {
			@Override
			public void masterLost() {
				doMasterLost();
			}

			@Override
			public void masterTerminated() {
				doMasterTerminated();
			}

			@Override
			public void workerTerminated() {
				if (ctx != null) {
					ctx.setShutdown();
				}
			}

			@Override
			public void manuTerminated() {
				if (ctx != null) {
					ctx.setShutdown();
				}
			}
		};
	}

	/**
	 * Setting terminated makes run call onTerminated on its next iteration, at most one 3-second
	 * poll later.
	 */
	protected void doMasterLost() {
		if (!terminated) {
			terminated = true;
		}
		this.releaseMaster();
		logger.info("MRP mrp calc task (ctxId=" + mrpContextId + ") will terminate for masterLost, shutdown the worker(nodeId=" + nodeId + ")");
	}

	protected void doMasterTerminated() {
		if (!terminated) {
			terminated = true;
		}
		// tp is set only in multi-thread mode; nulling it first means onTerminated runs at most
		// once from this path.
		if (tp != null) {
			tp = null;
			// run() never starts in multi-thread mode, so the worker is released here.
			onTerminated();
		}
		if (ctx != null) {
			ctx.setShutdown();
		}
		logger.info("MRP mrp calc task (ctxId=" + mrpContextId + ") will terminate for masterTerminated, shutdown the worker(nodeId=" + nodeId + ")");
	}

	/**
	 * No-op without a context; the request context is set on the calling thread before
	 * onMasterLost and setShutdown are handed to a one-off pool task.
	 */
	private void releaseMaster() {
		if (ctx == null) {
			return;
		}
		RequestContext.set(requestContext);
		ThreadPools.executeOnce("MRPMaster-lost-recorder", new Runnable() {
			@Override
			public void run() {
				ctx.onMasterLost();
				ctx.setShutdown();
			}
		});

	}

	/**
	 * Synchronized with computeIfAbsent, so later events for the same context id get the existing
	 * worker, whose nodeId comes from the first event.
	 */
	public static synchronized MRPCalcWorker getOrCreateWorkder(MRPEvent event) {
		String mrpContextId = event.getMrpContextId();
		return WORKERS.computeIfAbsent(mrpContextId, k -> {
			return new MRPCalcWorker(k, event.getNodeId());
		});

	}

	public void startThreads() {
		if (this.threadStarted.compareAndSet(false, true)) {
			ThreadPools.executeOnceIncludeRequestContext("MRPCalcWorker", this);
			this.stateManager.startWorkerCheckThread();
			// The GC interval is configured in minutes and converted to milliseconds; for example,
			// 5 becomes 300000.
			boolean isDynamicGC = (Boolean) ctx.getCfgValue(EnvCfgItem.DYNAMIC_GC_ENABLED);
			if (isDynamicGC) {
				int minutes = (Integer) ctx.getCfgValue(EnvCfgItem.DYNAMIC_GC_INTERVAL);
				this.stateManager.startMemoryCheckThread(minutes * 60 * 1000L);
			}
		}
	}

	public boolean resolveByMQ(MRPEvent event, MessageAcker acker, String ackId) {
		return resolveByMQ(event, acker, ackId, false);
	}

	public boolean resolveByMQ(MRPEvent event, MessageAcker acker, String ackId, boolean flag) {
		// Must run first because ctx is null on a non-master node until initialize builds it.
		this.initialize();
		// An event for a shut-down context, or whose run log calculatestatus is not "D", is acked
		// so it is not redelivered, and false is returned.
		if (ctx.isShutdown() || !"D".equals(this.ctx.getRunLog().getString("calculatestatus"))) {
			logger.warn(String.format("mrprunner-worker-receive-unfinished-event: ctxId: %s, nodeId: %s, runlog: %s", event.getMrpContextId(), event.getNodeId(), ctx.getRunLog().getString("number")));
			acker.ack(ackId);
			return false;
		}
		boolean isMainInstCalcEnabled = (boolean) ctx.getCfgValue(EnvCfgItem.MAIN_INST_CALC_ENABLED);
		// 如果不允许在主实例上计算，则回传消息到MQ
		if (onMaster && !isMainInstCalcEnabled) {
			acker.ack(ackId);
			ctx.getMQManager().publishCalcEvent(event, false);
			return false;
		}
		boolean isMulti = (boolean) ctx.getCfgValue(EnvCfgItem.MULTI_THREAD_ENABLED);
		// 多线程模式
		if (isMulti) {
			// The first multi-thread event creates the pool and a queue of capacity nThreads. That
			// queue counts in-flight events: offer spins while it is full and the completion
			// callback polls one entry out. With nThreads = 4, a fifth event yields until one of
			// the four finishes. run is not started in this mode.
			if (threadStarted.compareAndSet(false, true)) {
				// 计算线程数量由配置项决定
				int nThreads = (int) ctx.getCfgValue(EnvCfgItem.MRP_THREAD_COUNT);
				tp = ThreadPools.getOrCreateFixedThreadPool("mrprunner-pool-" + ctx.getMRPContextId(), nThreads);
				// bounded queue limits the number of pending events
				eventQueue = new LinkedBlockingQueue<>(nThreads);
				stateManager.startWorkerCheckThread();
			}
			while (!eventQueue.offer(event)) {
				Thread.yield();
			}
			tp.submit(new MRPMutilCallable(event, mrpContextId, result -> {
				acker.ack(ackId);
				eventQueue.poll();
			}), requestContext);
			return true;
		}
		// Single-thread path: the run loop started by startThreads consumes the queue.
		synchronized (terminalLock) {
			if (!terminated) {
				if (eventSet.add(event.getEventId())) {
					eventQueue.add(event);
				}
				// 收到消息时启动处理线程
				this.startThreads();

				// In blocking mode the ack waits until the run loop empties eventSet or the worker
				// terminates. terminalLock stays held meanwhile, so other resolveByMQ calls on
				// this worker wait too.
				boolean isEnabled = (boolean) ctx.getCfgValue(EnvCfgItem.MQ_EVENT_BLOCK_ENABLED);
				// 阻塞模式下等待事件处理完成后再ACK
				if (isEnabled) {
					while (!eventSet.isEmpty() && !terminated) {
						Thread.yield();
					}
					acker.ack(ackId);
				} else {
					acker.ack(ackId);
				}
			}
		}
		return true;
	}

	/**
	 * Removes the worker from the registry, stops its check thread and shuts the context down. A
	 * non-master node also clears its cache and drops the context from MRPCalcManager.
	 */
	private void onTerminated() {
		WORKERS.remove(mrpContextId);
		stateManager.stopWorkerThread();
		logger.info("MRP mrp calc worker terminate, (ctxId=" + mrpContextId + ", nodeId=" + nodeId + ")");
		ctx.setShutdown();
		if (!onMaster) {
			// 如果本节点不是主节点，释放上下文
			MRPCacheManager.clearCache(ctx);
			// This local shadows the field and re-reads the registry entry, which may differ from
			// the field.
			IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
			if (ctx != null) {
				ctx.setShutdown();
				MRPCalcManager.removeContext(mrpContextId);
			}
		}
	}

	/**
	 * The first call rebuilds the context from the run log row whose mrpid equals the context id;
	 * later calls only restore the BOM.
	 */
	private synchronized void initialize() {
		if (ctx == null) {
			ORM orm = ORM.create();
			DynamicObject runLog = orm.queryOne("mrp_caculate_log", new QFilter[]{new QFilter("mrpid", "=", mrpContextId)});
			ctx = MRPIntegrateFactory.initEnv(runLog);
			ctx.restore(mrpContextId);
		} else {
			ctx.restoreBOM();
		}
	}
	
	static ThreadLocal<IMRPEnvProvider> LOCALS = ThreadLocals.create();

	@Override
	public void run() {
		// The 3-second poll timeout lets the loop notice terminated even when no events arrive.
		while (isContinue) {
			if (terminated) {
				onTerminated();
				break;
			}
			this.resolveEvent(ctx, () -> {
				try {
					return eventQueue.poll(3, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		MultiThreadCacheManager.releaseDataSet();
		boolean isDistribute = (Boolean) ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
		// In distribution mode a non-master node no longer needs its context once the loop ends,
		// so it is torn down.
		if (isDistribute) {
			// 分布式模式下，非主节点执行到此 ctx 已经不再使用
			if (!this.onMaster) {
				ctx.tearDown();
			}
		}
		WORKERS.remove(mrpContextId);
	}

	void resolveEvent(IMRPEnvProvider ctx, Supplier<MRPEvent> evtCreator) {
		MRPEvent event = null;
		try {
			event = evtCreator.get();
			// A null event means the poll timed out; returning before the inner try skips the
			// eventSet cleanup, which has nothing to remove.
			if (event == null) {
				return;
			}
			String oldName = Thread.currentThread().getName();
			try (TraceSpan ts = Tracer.create("MRPCalc.worker", "worker")) {
				try (TXHandle h = TX.notSupported("MPRCalc-worker")) {
					ts.addTag("event", event.getEventId());
					long start = System.currentTimeMillis();
					// The thread is renamed for diagnostics and restored in the finally block.
					Thread.currentThread()
							.setName(String.format("MRPCalcWorker-%s-ismaster-%s", ctx.getRunLogNumber(), onMaster)
									+ oldName);
					ctx.setCurrentResolveMaterial((String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
					// Detail timings log only when the config value is the string "1". Integer
					// division gives whole seconds, so 900 ms logs as 0.
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn(String.format("ctxid: %s, mrprunner-restore-ctx timecost: %s",
								event.getMrpContextId(), (System.currentTimeMillis() - start) / 1000));
					}
					start = System.currentTimeMillis();
					MRPCalcEventResolverFactory.initResolver(event).execute(event, ctx);
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn(String.format("ctxid: %s, mrprunner-event-resolve(%s), evtid: %s, timecost: %s",
								event.getMrpContextId(), event.getClass().getName(), event.getEventId(),
								(System.currentTimeMillis() - start) / 1000));
					}
					this.notifyWorkCompleted(event, true, ctx);
				}
			} finally {
				Thread.currentThread().setName(oldName);
				// Removing the id here releases any blocking-mode ack waiting in resolveByMQ,
				// whether resolution succeeded or failed.
				this.eventSet.remove(event.getEventId());
				ThreadLocals.release();
			}
		} catch (Throwable t) {
			logger.error("MRPCalcWorker got exception, ctxid:" + (event != null ? event.getMrpContextId() : "null"), t);
			eventSet.clear();
			eventQueue.clear();
			// When the master is already shut down, lost or terminated, the error is only logged.
			// Otherwise the stack trace (as JSON) and the full trace text are attached to the
			// event, the state is marked terminated, and a failure reply is sent.
			if ((onMaster && ctx.isShutdown()) || stateManager.isMasterTerminated() || stateManager.isMasterLost()
					|| stateManager.isWorkerTerminated()) {
				logger.error("MRPCalcWorker shutdown because master has terminated before.", t);
			} else {
				try {

					String details = t.getStackTrace() == null ? null : JSON.toJSONString(t.getStackTrace());
					if (details != null) {
						event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION, details);
					}

					String exception = getExceptionString(t);
					event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, exception);

					logger.error("MRPCalcWorker-Exception:" + exception, t);
					stateManager.setTerminated(exception);
				} catch (Throwable e) {
					logger.error("MRPCalcWorker-Exception-Exception:", e);
					stateManager.setTerminated(getExceptionString(t));
				}

				this.notifyWorkCompleted(event, false, ctx);
			}
			isContinue = false;
			terminated = true;
		}
	}

	private String getExceptionString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Stamps reply node, success flag, timestamp and a random UUID onto the event before replying.
	 */
	private void notifyWorkCompleted(MRPEvent event, boolean isServiceOk, IMRPEnvProvider ctx) {
		try {
			event.setReplyNodeId(MRPRuntimeConsts.NODE_ID);
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, String.valueOf(isServiceOk));
			event.setParam(MultiThreadCacheKey.KEY_REPLY_TS, System.currentTimeMillis());
			event.setParam(MultiThreadCacheKey.KEY_REPLY_RANDOM, UUID.randomUUID().toString());
			// 分布式模式下返回消息到mq上，非分布式模式直接返回主节点
			boolean isDistribute = (Boolean) ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
			if (isDistribute) {
				ctx.getMQManager().publishControlEvent(event);
			} else {
				IMRPEventManager controlManager = MRPCalcManager.getEventManager(event.getEventManagerId());
				controlManager.onMessage(event);
				synchronized (this) {
					isContinue = false;
					this.notifyAll();
				}
			}
		} catch (Throwable t) {
			isContinue = false;
			String exception = getExceptionString(t);
			logger.error("MRPCalcWork:" + exception, t);
			stateManager.setTerminated(exception);
			terminated = true;
		}
	}
	/**
	 * Pool used only in multi-thread mode; doMasterTerminated clears it.
	 */
	private ThreadPool tp;
}
