// Tender value selection: the lower limit (first number field) may not exceed the upper (second).
document.addEventListener('submit',e=>{
  const [low,high]=e.target.querySelectorAll('input[type=number]');
  if(low&&high&&low.value!==''&&high.value!==''&&Number(low.value)>Number(high.value)){
    e.preventDefault();alert('The minimum tender value cannot be more than the maximum.');
  }
},true);
