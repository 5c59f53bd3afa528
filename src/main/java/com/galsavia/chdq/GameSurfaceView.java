/*
 * Runs a small tap-the-target game on a SurfaceView: coloured circles bounce around the screen,
 * and tapping one scores 10 points and replaces it with a new random one. surfaceCreated reads the
 * size, fills the target list and starts a background loop that calls update then draw about 60
 * times a second, until stopGame or pause clears the running flag. Touch events arrive on the UI
 * thread and change the same list. update, draw, generateTargets and onTouchEvent all lock this
 * view, so the two threads never change or read the list at once.
 */
package com.galsavia.chdq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private SurfaceHolder mHolder;
    private Thread mGameThread;
    /**
     * Written by the UI thread and read by the game loop at the start of each frame, so volatile
     * makes a cleared flag visible to the loop.
     */
    private volatile boolean mRunning;
    private int mScore = 0;
    private Paint mPaint;
    /**
     * Read and changed by both the game thread and the UI thread, so every pass over it runs in a
     * method synchronized on this view.
     */
    private List<Target> mTargets;
    private Random mRandom;

    private static final int TARGET_COUNT = 5;
    private static final int TARGET_SIZE_MIN = 50;
    private static final int TARGET_SIZE_MAX = 150;
    private static final int TARGET_SPEED_MIN = 3;
    private static final int TARGET_SPEED_MAX = 10;
    private static final int FPS = 60;
    
    private int mScreenWidth;
    private int mScreenHeight;
    private GameListener mGameListener;

    public interface GameListener {
        void onScoreChanged(int newScore);
    }

    private static class Target {
        /**
         * x and y are the top-left of the target's bounding square, and size is the circle's
         * diameter.
         */
        float x;
        float y;
        int size;
        int speedX;
        int speedY;
        int color;

        Target(float x, float y, int size, int speedX, int speedY, int color) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.speedX = speedX;
            this.speedY = speedY;
            this.color = color;
        }
    }

    public GameSurfaceView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mTargets = new ArrayList<>();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRandom = new Random();
        mHolder = getHolder();
        mHolder.addCallback(this);
        setFocusable(true);
    }

    public void setGameListener(GameListener listener) {
        mGameListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The width and height must be set before generateTargets, because both target creation
        // methods add nothing while they are zero or too small.
        mScreenWidth = getWidth();
        mScreenHeight = getHeight();
        generateTargets();
        startGame();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopGame();
    }

    private void startGame() {
        mRunning = true;
        mGameThread = new Thread(this);
        mGameThread.start();
    }

    private void stopGame() {
        mRunning = false;
        try {
            if (mGameThread != null) {
                mGameThread.join();
                mGameThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (mRunning) {
            long startTime = System.nanoTime();
            update();
            draw();

            // Sleep for the rest of the frame budget
            long elapsedTimeMs = (System.nanoTime() - startTime) / 1_000_000;
            // 1000 / FPS is integer division and gives 16 ms. A frame that took 5 ms sleeps for 11
            // ms, and a frame over 16 ms does not sleep at all.
            long sleepTimeMs = (1000 / FPS) - elapsedTimeMs;
            if (sleepTimeMs > 0) {
                try {
                    Thread.sleep(sleepTimeMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void draw() {
        // lockCanvas is only tried while the surface is valid. The finally block posts only a
        // canvas that was actually locked.
        if (!mHolder.getSurface().isValid()) return;
        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.WHITE);
                for (Target target : mTargets) {
                    mPaint.setColor(target.color);
                    // size / 2 is integer division, so a size-149 target is drawn centred 74 px
                    // from its corner with a 74 px radius.
                    canvas.drawCircle(target.x + target.size / 2, target.y + target.size / 2, target.size / 2, mPaint);
                }
            }
        } finally {
            if (canvas != null) {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private synchronized void generateTargets() {
        mTargets.clear();
        if (mScreenWidth <= 0 || mScreenHeight <= 0) return;
        for (int i = 0; i < TARGET_COUNT; i++) {
            createNewTarget();
        }
    }

    private void createNewTarget() {
        // Any side of 150 px or less keeps the list from gaining targets, so every random bound
        // below stays positive.
        if (mScreenWidth <= TARGET_SIZE_MAX || mScreenHeight <= TARGET_SIZE_MAX) return;

        // nextInt(100) + 50 gives a size from 50 to 149. A speed from 3 to 9 is made the same way
        // and then given a random sign.
        int size = mRandom.nextInt(TARGET_SIZE_MAX - TARGET_SIZE_MIN) + TARGET_SIZE_MIN;
        int maxX = mScreenWidth - size;
        int maxY = mScreenHeight - size;

        if (maxX <= 0 || maxY <= 0) return;

        int x = mRandom.nextInt(maxX);
        int y = mRandom.nextInt(maxY);
        int speedX = mRandom.nextInt(TARGET_SPEED_MAX - TARGET_SPEED_MIN) + TARGET_SPEED_MIN;
        int speedY = mRandom.nextInt(TARGET_SPEED_MAX - TARGET_SPEED_MIN) + TARGET_SPEED_MIN;
        if (mRandom.nextBoolean()) speedX = -speedX;
        if (mRandom.nextBoolean()) speedY = -speedY;

        // Each channel ranges from 100 to 255, so targets stay light against the white background.
        int color = Color.rgb(
                mRandom.nextInt(156) + 100,
                mRandom.nextInt(156) + 100,
                mRandom.nextInt(156) + 100
        );

        mTargets.add(new Target(x, y, size, speedX, speedY, color));
    }

    public synchronized void update() {
        for (Target target : mTargets) {
            target.x += target.speedX;
            target.y += target.speedY;

            // A target reverses direction once it touches or passes an edge. It moves back on the
            // next frame.
            if (target.x <= 0 || target.x + target.size >= mScreenWidth) {
                target.speedX = -target.speedX;
            }
            if (target.y <= 0 || target.y + target.size >= mScreenHeight) {
                target.speedY = -target.speedY;
            }
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            float touchY = event.getY();

            Iterator<Target> iterator = mTargets.iterator();
            while (iterator.hasNext()) {
                Target target = iterator.next();
                float centerX = target.x + target.size / 2;
                float centerY = target.y + target.size / 2;
                float distance = (float) Math.sqrt(Math.pow(touchX - centerX, 2) + Math.pow(touchY - centerY, 2));

                // The hit test uses the same integer half-size as draw. Only the first hit target
                // in list order is removed, and a replacement is created.
                if (distance < target.size / 2) {
                    mScore += 10;
                    if (mGameListener != null) {
                        mGameListener.onScoreChanged(mScore);
                    }
                    iterator.remove();
                    createNewTarget();
                    return true;
                }
            }
        }
        // Taps that miss every target, and all non-down actions, fall through to the default
        // handling.
        return super.onTouchEvent(event);
    }

    public void reset() {
        mScore = 0;
        if (mGameListener != null) {
            mGameListener.onScoreChanged(mScore);
        }
        // This check skips regeneration before the first surface size is known.
        if (mScreenWidth > 0 && mScreenHeight > 0) {
            generateTargets();
        }
    }
    
    public int getScore() {
        return mScore;
    }

    public void pause() {
        // The loop stops after its current frame, but the thread field stays set so that resume
        // can join it and start a new one.
        mRunning = false;
    }

    /**
     * A loop that pause() stopped is joined, then started again. After surfaceDestroyed the thread
     * field is null, and surfaceCreated starts the loop.
     */
    public void resume() {
        // Both conditions are needed. A running loop would gain a second thread, and a null field
        // means the surface is gone.
        if (!mRunning && mGameThread != null) {
             stopGame();
             startGame();
        }
    }
}
