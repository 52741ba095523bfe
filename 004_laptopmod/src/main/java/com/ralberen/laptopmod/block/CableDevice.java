package com.ralberen.laptopmod.block;

/**
 * 실물 케이블 네트워크에 연결되는 블록을 표시하는 마커.
 */
public interface CableDevice {
}
