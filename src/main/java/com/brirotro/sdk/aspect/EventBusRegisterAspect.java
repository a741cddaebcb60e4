/*
 * AspectJ advice that wraps every execution of the SDK event bus's register method and only
 * proceeds, returning its result and rethrowing anything it throws.
 */
package com.brirotro.sdk.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class EventBusRegisterAspect {

    @Pointcut("execution(* com.brirotro.sdk.common.eventbus.EventBus.register(..))")
    public void register() {
    }

    @Around("register()")
    public Object aroundRegister(ProceedingJoinPoint joinPoint) throws Throwable {
        return joinPoint.proceed();
    }
}
