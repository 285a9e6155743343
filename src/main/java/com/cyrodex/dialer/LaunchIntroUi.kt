package com.cyrodex.dialer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.core.LaunchIntro
import kotlin.math.min

@Composable

fun LaunchIntroUi(age:Long,motion:Boolean,onSkip:()->Unit)
{
    // Font size is divided by fontScale because sp is multiplied by it again, so the 14-character
    // title keeps fitting the width. For example, 360dp wide gives 328/8.5 ≈ 38.6, capped to 24sp.
    // Mark size leaves 136dp of height for halo, gap and title, never below 24dp. The whole screen
    // skips on tap and is read as one label.
    Box(Modifier.fillMaxSize().graphicsLayer{alpha=LaunchIntro.opacity(age,motion)}.background(Color.Black).clickable(onClick=onSkip).clearAndSetSemantics{contentDescription="Cyrodex Dialer"},contentAlignment=Alignment.Center){BoxWithConstraints(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){val compact=maxHeight<360.dp;val markSize=min(if(compact)88f else 120f,(maxHeight.value-136f).coerceAtLeast(24f)).dp;val fontScale=LocalConfiguration.current.fontScale.coerceAtLeast(1f);val width=(maxWidth.value-32f).coerceAtLeast(24f); val fontSize=min(24f,width/8.5f/fontScale).sp
    // The halo extends 32dp past the mark on each side.
    Column(verticalArrangement=Arrangement.spacedBy(16.dp),horizontalAlignment=Alignment.CenterHorizontally){Box(Modifier.size(markSize+64.dp),contentAlignment=Alignment.Center){Canvas(Modifier.fillMaxSize()){drawCircle(Brush.radialGradient(listOf(Color(0xFFBC9CF4).copy(alpha=.20f),Color(0xFF237A4B).copy(alpha=.10f),Color.Transparent)),radius=size.minDimension/2f)};Image(painterResource(R.drawable.cyrodex_official_r),null,Modifier.size(markSize))}
    // Each character, including the space, is its own Text so letterAlpha can fade it by index.
    Row(horizontalArrangement=Arrangement.Center,verticalAlignment=Alignment.Top){"Cyrodex Dialer".forEachIndexed{i,c->Text(c.toString(),Modifier.graphicsLayer{alpha=LaunchIntro.letterAlpha(age,i,motion)},Color(0xFFEDECF2),fontSize=fontSize,fontWeight=FontWeight.Medium)}}}}}}
