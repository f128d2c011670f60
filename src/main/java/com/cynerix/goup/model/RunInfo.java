/*
 * Plain holder for the summary of one run: start and end times, pace, speed, distance, exercise
 * time, calories, steps, and progress toward exercise and distance goals stored as ints. The
 * constructor copies each argument into the public field of the same name.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class RunInfo {
    public Date startTime;
    public Date endTime;
    public float pace;
    public int distance;
    public long exerciseTime;
    public int calories;
    public int steps;
    public float speed;
    public int goalExercisePercentage;
    public int goalDistancePercentage;
    
    public RunInfo(Date startTime, Date endTime, float pace, int distance, long exerciseTime, int calories,
            int steps, float speed, int goalExercisePercentage, int goalDistancePercentage) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.pace = pace;
        this.distance = distance;
        this.exerciseTime = exerciseTime;
        this.calories = calories;
        this.steps = steps;
        this.speed = speed;
        this.goalExercisePercentage = goalExercisePercentage;
        this.goalDistancePercentage = goalDistancePercentage;
    }
    
}
