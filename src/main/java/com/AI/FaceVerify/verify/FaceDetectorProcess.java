/*
 * Verifies a live camera face against a reference photo, optionally gated by a liveness challenge
 * of two random actions. The constructor loads a detector and a recognizer, aligns the reference
 * bitmap in place and picks the actions. Each camera frame then enters through goVerify or
 * processFrame, which detects, crops and aligns the face. With liveness on, frames go to ML Kit
 * asynchronously, and checkActions advances step as each action is seen. Once step passes both
 * actions, or with liveness off, frames go to compareFaces, which keeps recent match outcomes in
 * results and reports a verdict through the callback.
 */
package com.AI.FaceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.AI.FaceVerify.R;
import com.AI.FaceVerify.graphic.FaceGraphic;
import com.AI.FaceVerify.graphic.GraphicOverlay;
import com.AI.FaceVerify.utils.AiUtil;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import convert.ImageConverter;

import recognition.FaceRecognizer;

import detection.FaceBox;
import detection.FaceDetector;
import detection.ImageCropper;

import common.ActionRecord;
import common.BoundedQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Vector;

public class FaceDetectorProcess {

    public Context context;
    public GraphicOverlay overlay;
    public FaceDetector detector;
    public FaceRecognizer recognizer;
    public VerifyStatusCallBack callback;

    //开启活体检测
    public boolean liveCheck = false;
    //识别底片
    public Bitmap image;


    /**
     * Two distinct action codes in 0–4, chosen by initActions; the switch in checkActions maps 0
     * to mouth, 1 to smile, 2 to eyes, 3 to head turn and 4 to tilt.
     */
    public final int[] actions = new int[2];
    /**
     * Index of the action now being checked; a value of actions.length or more means the challenge
     * is passed and frames go to comparison.
     */
    public int step = 0;
    /**
     * Readings for the current action, accumulated across frames and cleared whenever step
     * advances, so each action starts with no history.
     */
    public List<ActionRecord> records = new ArrayList<>();
    //比对结果
    public Queue<Boolean> results = new BoundedQueue<>(10);
    //ML Kit人脸检测器，首帧创建后复用
    private com.google.mlkit.vision.face.FaceDetector faceClient;

    /**
     * Order matters here: alignFace needs detector and image set first, and the whitelist check
     * runs last so it can turn liveCheck off after the actions are chosen.
     */
    public FaceDetectorProcess(Context context, boolean detect, Bitmap bitmap, VerifyStatusCallBack callback) {
        this.context = context;
        this.liveCheck = detect;
        this.image = bitmap;
        this.callback = callback;

        try {
            detector = new FaceDetector(context.getAssets());
            recognizer = new FaceRecognizer(context.getAssets());
        } catch (IOException e) {
            e.printStackTrace();
        }

        //提取并对齐底片
        alignFace();
        //追加动作
        initActions();

        //活体检测仅对白名单中的应用开放
        String[] whiteList = context.getResources().getStringArray(R.array.white_pkg_list);
        // The package name goes through AiUtil.encode before the lookup; on a miss, liveness is
        // disabled and every frame goes straight to comparison.
        if (!Arrays.asList(whiteList).contains(AiUtil.encode(context.getPackageName()))) {
            liveCheck = false;
            Toast.makeText(context, "活体检测请先发邮件申请使用：apply@mail.example", Toast.LENGTH_SHORT).show();
            Log.e("ERROR", "\n\n\n活体检测请先发邮件申请使用：apply@mail.example\n\n\n");
        }
    }

    public FaceDetectorProcess(Context context, boolean detect, GraphicOverlay overlay, Bitmap bitmap, VerifyStatusCallBack callback) {
        this(context, detect, bitmap, callback);
        // With the other constructor overlay stays null, and checkActions then skips drawing.
        this.overlay = overlay;
    }

    //摄像头持续采样入口
    @ExperimentalGetImage
    public void goVerify(ImageProxy imageProxy) {
        Bitmap bitmap = ImageConverter.toBitmap(imageProxy);
        processFrame(bitmap);
    }

    public final void initActions() {
        //随机选出两个不同的动作
        Random random = new Random();
        actions[0] = random.nextInt(5);
        actions[1] = random.nextInt(5);
        // A collision moves the second pick up by one and wraps 4 to 0, so the two always differ;
        // e.g. 3 and 3 become 3 and 4, and 4 and 4 become 4 and 0.
        if (actions[0] == actions[1]) {
            actions[1] = (++actions[1]) % 5;
        }

        for (int i = 0; i < actions.length; i++) {
            Log.e("AI", "------------" + actions[i]);
        }
    }


    /**
     * 检测人脸动作，实现活体监测
     */
    public final void detectFaces(Bitmap bitmap) {
        // Rotation 0 means the bitmap is taken as already upright.
        InputImage inputImage = InputImage.fromBitmap(bitmap, 0);

        // 创建人脸检测器
        if (faceClient == null) {
            // 配置人脸检测选项，快速模式准确度
            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                    .build();
            // Created once and reused for later frames; contours and classification are enabled
            // because checkActions reads lip contours and the smile and eye probabilities.
            faceClient = FaceDetection.getClient(options);
        }

        // 处理图像，获取人脸检测结果
        faceClient.process(inputImage)
                .addOnSuccessListener(
                        faces -> {
                            // Runs asynchronously after ML Kit finishes, so several frames may be
                            // in flight at once, and their results update step in arrival order.
                            checkActions(faces);
                        })
                .addOnFailureListener(
                        e -> {
                            e.printStackTrace();
                        });
    }

    public final void checkActions(List<Face> faces) {
        if (faces.size() == 0) {
            return;
        }

        // Only the first detected face is judged.
        Face face = faces.get(0);
        if (overlay != null) {
            overlay.clear();
            FaceGraphic faceGraphic = new FaceGraphic(overlay);
            overlay.add(faceGraphic);
            faceGraphic.updateFace(face);
        }

        Log.e("AI", "AngleY: " + String.format("%.2f", face.getHeadEulerAngleY()));

        List<FaceContour> faceContours = face.getAllContours();
        FaceContour upperLip = null;
        FaceContour lowerLip = null;
        float open = -1f;
        for (FaceContour contour : faceContours) {
            if (contour.getFaceContourType() == FaceContour.UPPER_LIP_BOTTOM) {
                //上嘴唇
                upperLip = contour;
            }
            if (contour.getFaceContourType() == FaceContour.LOWER_LIP_TOP) {
                //下嘴唇
                lowerLip = contour;
            }
        }

        if (upperLip != null && lowerLip != null) {
            // Takes the middle point of each lip contour; the gap is measured in pixels of the
            // aligned face bitmap.
            float upperLipY = upperLip.getPoints().get(upperLip.getPoints().size() / 2).y;
            float lowerLipY = lowerLip.getPoints().get(lowerLip.getPoints().size() / 2).y;
            // A gap below 10 counts as closed (0) and one above 15.84 as open (1); between them
            // open stays -1, as it also does when either contour is missing, so a gap of 12 is
            // recorded as -1.
            if (lowerLipY - upperLipY < 10) {
                Log.w("AI", "Close Mouse？ ---");
                open = 0f;
            } else if (lowerLipY - upperLipY > 15.84) {
                Log.w("AI", "Open Mouse ? ---");
                open = 1f;
            }
        }


        // A late callback for a frame sent before both actions passed has nothing left to check.
        if (step >= actions.length) {
            return;
        }
        int actionType = actions[step];
        boolean checkResult = false;
        // The current action code is reported on every frame that gets this far.
        callback.onProcessTips(actionType);
        switch (actionType) {
            //mouth
            case 0:
                // Passes as soon as any recorded frame has value 1; closed and undecided frames
                // are kept but never count.
                records.add(new ActionRecord(actionType, open));
                int openTimes = 0;
                for (ActionRecord record : records) {
                    if (record.getType() == 0 && record.getValue() == 1) {
                        openTimes++;
                    }
                }
                if (openTimes > 0) {
                    checkResult = true;
                }
                break;

            //smile
            case 1:
                // Needs one frame with a smiling probability above 0.8.
                records.add(new ActionRecord(actionType, face.getSmilingProbability()));
                int times = 0;
                for (ActionRecord record : records) {
                    if (record.getType() == 1) {
                        if (record.getValue() > 0.8f) {
                            times++;
                        }
                    }
                }
                if (times > 0) {
                    checkResult = true;
                }
                break;

            //close eyes
            case 2:
                // Each frame adds two records, right eye then left; the step passes once the
                // history holds at least one probability above 0.88 and one below 0.1 from either
                // eye, e.g. an open frame followed by a blink frame.
                records.add(new ActionRecord(actionType, face.getRightEyeOpenProbability()));
                records.add(new ActionRecord(actionType, face.getLeftEyeOpenProbability()));
                int closed = 0;
                int opened = 0;
                for (ActionRecord record : records) {
                    if (record.getType() == 2) {
                        if (record.getValue() > 0.88) {
                            opened++;
                        } else if (record.getValue() < 0.1) {
                            closed++;
                        }
                    }
                }
                if (opened > 0 && closed > 0) {
                    checkResult = true;
                }
                break;

            //left and right
            case 3:
                // Only yaw beyond ±6 degrees is recorded, and the step needs at least one turn
                // each way, negative and positive, in any order.
                if (face.getHeadEulerAngleY() < -6 || face.getHeadEulerAngleY() > 6) {
                    records.add(new ActionRecord(actionType, face.getHeadEulerAngleY()));
                }
                int left = 0;
                int right = 0;
                for (ActionRecord record : records) {
                    if (record.getType() == 3) {
                        if (record.getValue() < -6) {
                            left++;
                        } else if (record.getValue() > 6) {
                            right++;
                        }
                    }
                }
                if (right > 0 && left > 0) {
                    checkResult = true;
                }
                break;

            //tilt head sideways
            case 4:
                // The roll thresholds are asymmetric: above 2 counts one way and below -1 the
                // other, and both must appear.
                if (face.getHeadEulerAngleZ() < -1 || face.getHeadEulerAngleZ() > 2) {
                    records.add(new ActionRecord(actionType, face.getHeadEulerAngleZ()));
                }
                int up = 0;
                int down = 0;
                for (ActionRecord record : records) {
                    if (record.getType() == 4) {
                        if (record.getValue() > 2) {
                            up++;
                        } else if (record.getValue() < -1) {
                            down++;
                        }
                    }
                }
                if (up > 0 && down > 0) {
                    checkResult = true;
                }
                break;
        }

        // Advancing clears records so that readings from the finished action cannot satisfy the
        // next one.
        if (checkResult) {
            step += 1;
            records.clear();
        }

        Log.w("AI", "\n--------------------------\n");
    }


    /**
     * Replaces image with the aligned reference face in two detection passes: crop to the first
     * box, detect again inside the crop, then adjust and clamp that box to the crop bounds before
     * the final crop. If a pass finds no face, image keeps whatever it held at that point, either
     * the original or the first crop.
     */
    public final void alignFace() {

        //1.检测
        Vector<FaceBox> result = detector.detect(image, image.getWidth() / 5);
        if (result.size() == 0) {
            Log.i("AI", "底片数据不含人脸或质量不达标");
            return;
        }
        //2.裁剪人脸
        FaceBox res = result.get(0);
        image = ImageCropper.crop(image, res.box);
        //3. 二次检测
        result = detector.detect(image, image.getWidth() / 5);
        if (result.size() == 0) {
            Log.i("AI", "检测处理人脸失效");
            return;
        }
        //对齐
        res = result.get(0);
        res.adjust();
        // Clamping keeps the adjusted rectangle inside the bitmap before cropping.
        res.limit(image.getWidth(), image.getHeight());
        image = AiUtil.cropBitmap(image, res.getRect());
    }


    /**
     * Applies the same two-pass crop and alignment as alignFace to a camera frame, so both inputs
     * to compareFaces are prepared alike; a frame with no face at either pass is dropped after a
     * log line.
     */
    public final void processFrame(Bitmap bitmap) {
        if (bitmap == null) {
            Log.i("AI", "未检测到摄像头数据");
            return;
        }
        //1.检测
        Vector<FaceBox> result = detector.detect(bitmap, bitmap.getWidth() / 5);
        if (result.size() == 0) {
            Log.i("AI", "实时图像数据没有检测到人脸");
            return;
        }

        //2.裁剪人脸
        FaceBox res = result.get(0);
        bitmap = ImageCropper.crop(bitmap, res.box);
        //3. 二次检测
        result = detector.detect(bitmap, bitmap.getWidth() / 5);
        if (result.size() == 0) {
            Log.i("AI", "检测处理人脸失效");
            return;
        }
        //对齐
        res = result.get(0);
        res.adjust();
        res.limit(bitmap.getWidth(), bitmap.getHeight());
        bitmap = AiUtil.cropBitmap(bitmap, res.getRect());

        if (liveCheck) {
            // Once step has passed the last action, frames skip liveness and are compared; tip
            // code 666, distinct from action codes 0–4, is sent after each such comparison.
            if (step > actions.length - 1) {
                compareFaces(image, bitmap);
                //跳过动作检测
                callback.onProcessTips(666);
            } else {
                detectFaces(bitmap);
            }
        } else {
            compareFaces(image, bitmap);
        }
    }


    /**
     * A similarity above 0.80 counts as a match; each outcome is offered to results, and then the
     * whole queue is counted again.
     */
    public final void compareFaces(Bitmap image, Bitmap realTime) {
        long start = System.currentTimeMillis();
        float result = recognizer.compare(image, realTime);
        long end = System.currentTimeMillis();
        String logText = "人脸比对结果：" + result;
        if (result > 0.80f) {
            logText += "，耗时" + (end - start);
            Log.w("AI", logText + "\n");
            results.offer(true);
        } else {
            logText += "，耗时" + (end - start);
            Log.e("AI", logText + "\n");
            results.offer(false);
        }

        int passedTimes = 0;
        for (Boolean bool : results) {
            Log.e("AI", "------" + bool);
            if (bool) {
                passedTimes++;
            }
        }

        // More than three matches in the queue reports success; otherwise failure is reported once
        // the queue holds more than seven outcomes, e.g. 8 outcomes with 3 matches. The matching
        // callback is called again on every later frame that still meets its condition.
        if (passedTimes > 3) {
            callback.onCompleted(true);
        } else if (results.size() > 7) {
            callback.onCompleted(false);
        }
    }


    @Deprecated
    public final void skipFrame(Bitmap bitmap) {

    }

    public final void logFaceDetails(List<Face> faces) {
        for (Face face : faces) {
            Rect bounds = face.getBoundingBox();
            float rotY = face.getHeadEulerAngleY();  // Head is rotated to the right rotY degrees
            float rotZ = face.getHeadEulerAngleZ();  // Head is tilted sideways rotZ degrees

            // If landmark detection was enabled (mouth, ears, eyes, cheeks, and
            // nose available):
            FaceLandmark leftEar = face.getLandmark(FaceLandmark.LEFT_EAR);
            if (leftEar != null) {
                PointF leftEarPos = leftEar.getPosition();
            }

            // If contour detection was enabled:
            List<PointF> leftEyeContour = face.getContour(FaceContour.LEFT_EYE).getPoints();
            List<PointF> upperLipBottomContour = face.getContour(FaceContour.UPPER_LIP_BOTTOM).getPoints();

            // If classification was enabled:
            if (face.getSmilingProbability() != null) {
                float smileProb = face.getSmilingProbability();
            }
            if (face.getRightEyeOpenProbability() != null) {
                float rightEyeOpenProb = face.getRightEyeOpenProbability();
            }

            // If face tracking was enabled:
            if (face.getTrackingId() != null) {
                int id = face.getTrackingId();
            }
        }
    }


}
