// One section of main at a time; the footer's Back and Next move between them and Next submits on the last.
document.addEventListener('DOMContentLoaded',()=>{
  const sections=[...document.querySelectorAll('main section')],footer=document.querySelector('.mobile-step-footer');
  if(sections.length<2||!footer)return;
  const back=document.createElement('button'),next=document.createElement('button');
  back.type=next.type='button';back.textContent='Back';footer.append(back,next);
  let index=0;
  const show=()=>{sections.forEach((s,i)=>s.hidden=i!==index);back.hidden=index===0;next.textContent=index===sections.length-1?'Save':'Next';};
  back.onclick=()=>{index--;show();};
  next.onclick=()=>{if(index<sections.length-1){index++;show();}else{const form=document.querySelector('main form');if(form)form.requestSubmit();}};
  show();
});
